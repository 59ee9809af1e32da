#include <Wire.h>

void setup() {
  Wire.begin();
}

void loop() {
}
