package com.cynotor.wasup.api.util.ref;

public class DOUBLE {
    public double value;
}
