/*
 * Step kinds whose declaration order gives the ordinals that runNextOperation switches on.
 */
package calypso.ble;

public enum GattOperationType {
    SubscribeCharacteristic,
    ReadCharacteristic,
    WriteCharacteristic;
}
