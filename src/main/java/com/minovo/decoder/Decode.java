/*
 * Empty base class extended by H264Codec and H264Decode; it holds no state or behavior.
 */
package com.minovo.decoder;

public class Decode {
}
