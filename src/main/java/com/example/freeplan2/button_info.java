/*
 * Per-button record: view id, label, command number, on/off state.
 */
package com.example.freeplan2;

class button_info {
    int Id;
    String name;
    int number;
    Boolean state = false;
}
