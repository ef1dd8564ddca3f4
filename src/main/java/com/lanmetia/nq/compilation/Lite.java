package com.lanmetia.nq.compilation;

// Marks a class as part of the Lite build of the library.
public @interface Lite {
}
