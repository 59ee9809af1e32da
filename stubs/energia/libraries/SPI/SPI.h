#ifndef SPI_H
#define SPI_H
class SPIClass { public: void begin(); };
#endif
