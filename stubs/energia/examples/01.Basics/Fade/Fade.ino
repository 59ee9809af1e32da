int brightness = 0;

void setup() {
}

void loop() {
  analogWrite(GREEN_LED, brightness);
  brightness = (brightness + 5) % 256;
  delay(30);
}
