/*
 * Describes a text field the on-screen keyboard can type into and position itself against.
 */
package com.peldeto.controlflex.keyboard;

public interface OskField {
    InputTarget input();
    int fieldX();
    int fieldY();
    int fieldWidth();
    int fieldHeight();
    boolean isFieldFocused();
    Object source();
}
