/*
 * Holds one mutable boolean flag, isBuffer, which starts as false.
 */
package com.pellelix.islamic.events

class BufferEvent {
    var isBuffer = false
}
