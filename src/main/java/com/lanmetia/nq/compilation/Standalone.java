package com.lanmetia.nq.compilation;

// Marks a class as part of the Standalone build of the library.
public @interface Standalone {
}
