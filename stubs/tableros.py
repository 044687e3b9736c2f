#!/usr/bin/env python3
"""Stand-in (stubs/) for the line of production boards: not the boards' firmware, only what the
program needs to talk to. Opens a pseudo-terminal, links its serial end at PATH and answers Modbus
RTU as the boards UNIT... would: 43 holding registers each from address 0, read holding registers
(0x03) and write single register (0x06). A unit not on the line does not answer; an address outside
the registers gets exception 2. A 1 written to rCmd makes rSetTime the board's time (rTime).
Each write received is printed; 'set UNIT REGISTER VALUE' on standard input changes a register as the
board would (production, rTurnoAct, rDatoListo events...).

    python3 stubs/tableros.py /tmp/ttyTableros 1 2 3
"""
import os
import select
import signal
import sys
import tty

REGISTROS = 43
R_CMD, R_SET_TIME, R_TIME = 0, 1, 2


def crc16(datos):
    crc = 0xFFFF
    for b in datos:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def trama(datos):
    return datos + crc16(datos)


def responder(tableros, pedido):
    """Answer to one request frame (without CRC), or None when nobody answers."""
    unidad, funcion = pedido[0], pedido[1]
    if unidad not in tableros:
        return None
    regs = tableros[unidad]
    direccion = int.from_bytes(pedido[2:4], "big")
    valor = int.from_bytes(pedido[4:6], "big")
    if funcion == 0x03:
        if valor < 1 or direccion + valor > REGISTROS:
            return trama(bytes([unidad, 0x83, 2]))
        cuerpo = b"".join(r.to_bytes(2, "big") for r in regs[direccion:direccion + valor])
        return trama(bytes([unidad, 0x03, len(cuerpo)]) + cuerpo)
    if funcion == 0x06:
        if direccion >= REGISTROS:
            return trama(bytes([unidad, 0x86, 2]))
        regs[direccion] = valor
        if direccion == R_CMD and valor == 1:
            regs[R_TIME] = regs[R_SET_TIME]
        print(f"escritura unidad {unidad} registro {direccion} valor {valor}", flush=True)
        return trama(pedido[:6])
    return trama(bytes([unidad, funcion | 0x80, 1]))


def ordenar(tableros, linea):
    partes = linea.split()
    if len(partes) == 4 and partes[0] == "set":
        unidad, registro, valor = (int(p, 0) for p in partes[1:])
        if unidad in tableros and 0 <= registro < REGISTROS:
            tableros[unidad][registro] = valor & 0xFFFF
            print(f"unidad {unidad} registro {registro} = {valor}", flush=True)
            return
    if partes:
        print("uso: set UNIDAD REGISTRO VALOR", flush=True)


def main():
    if len(sys.argv) < 3:
        sys.exit(__doc__)
    ruta = sys.argv[1]
    tableros = {int(n): [0] * REGISTROS for n in sys.argv[2:]}
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    maestro, esclavo = os.openpty()
    tty.setraw(esclavo)
    if os.path.lexists(ruta):
        os.remove(ruta)
    os.symlink(os.ttyname(esclavo), ruta)
    print(f"tableros {sorted(tableros)} en {ruta}", flush=True)
    entradas = [maestro, sys.stdin]
    buffer = b""
    try:
        while True:
            listos, _, _ = select.select(entradas, [], [])
            if sys.stdin in listos:
                linea = sys.stdin.readline()
                if linea:
                    ordenar(tableros, linea)
                else:
                    entradas.remove(sys.stdin)
            if maestro in listos:
                buffer += os.read(maestro, 256)
                # Requests 0x03 and 0x06 are 8 bytes; bytes that start no valid frame are dropped.
                while len(buffer) >= 8:
                    if crc16(buffer[:6]) != buffer[6:8]:
                        buffer = buffer[1:]
                        continue
                    respuesta = responder(tableros, buffer[:6])
                    buffer = buffer[8:]
                    if respuesta:
                        os.write(maestro, respuesta)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(ruta)


if __name__ == "__main__":
    main()
