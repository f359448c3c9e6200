/*
 * Declares a class in this package with no fields or methods.
 */
package com.minovo.socket;

public class RTPHandleMPEG4 {
}
