#ifndef WIRE_H
#define WIRE_H
class TwoWire { public: void begin(); };
#endif
