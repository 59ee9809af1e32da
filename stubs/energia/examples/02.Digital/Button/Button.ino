void setup() {
  pinMode(PUSH2, INPUT_PULLUP);
}

void loop() {
  digitalWrite(GREEN_LED, digitalRead(PUSH2));
}
