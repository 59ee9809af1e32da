#ifndef SERVO_H
#define SERVO_H
class Servo { public: void attach(int pin); void write(int angle); };
#endif
