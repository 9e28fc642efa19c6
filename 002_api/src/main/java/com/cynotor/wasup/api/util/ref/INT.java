package com.cynotor.wasup.api.util.ref;

public class INT {
    public int value;
}
