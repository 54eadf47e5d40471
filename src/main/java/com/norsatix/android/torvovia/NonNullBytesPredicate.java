package com.norsatix.android.torvovia;

import java.util.Objects;

import java.util.function.Predicate;

/**
 * Predicate to check if an object of type `byte[]` is not null.
 */
public final class NonNullBytesPredicate implements Predicate<byte[]> {
    
    /**
     * Tests if the passed object is not null.
     * 
     * @param Obj byte[]
     * @return bool true if not null
     */
    @Override
    public final boolean test(byte[] Obj) {
        // Only null fails; an empty array passes, so callers must check the length themselves.
        return Objects.nonNull(Obj);
    }
}
