
void setup() {
}

void loop() {
}
