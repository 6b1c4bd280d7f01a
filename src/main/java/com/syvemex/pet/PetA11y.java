package com.syvemex.pet;

// Holds the running PetService; PetService sets it in onCreate.
public class PetA11y {
    public static PetService svc;
}
