package com.lanmetia.nq.compilation;

// Marks a class as part of the Iot build of the library.
public @interface Iot {
}
