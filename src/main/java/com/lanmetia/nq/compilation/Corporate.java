package com.lanmetia.nq.compilation;

// Marks a class as part of the Corporate build of the library.
public @interface Corporate {
}
