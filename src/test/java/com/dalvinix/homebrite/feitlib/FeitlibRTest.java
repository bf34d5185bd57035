/*
 * Checks that every static field in each nested class of this package's R holds the same value as
 * the same-named field in the app's generated R, so a missing class or field fails the test.
 */
package com.dalvinix.homebrite.feitlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** The hand-written feitlib R must state exactly the ids aapt assigns (res/values/public.xml). */
public class FeitlibRTest {
    @Test
    public void everyFieldMatchesGeneratedR() throws Exception {
        for (Class<?> own : R.class.getDeclaredClasses()) {
            // Binary name of the nested class, for example "id" becomes
            // com.dalvinix.homebrite.R$id.
            Class<?> gen = Class.forName("com.dalvinix.homebrite.R$" + own.getSimpleName());
            for (Field f : own.getDeclaredFields()) {
                String what = own.getSimpleName() + "." + f.getName();
                Object expected = gen.getField(f.getName()).get(null);
                // Arrays are compared element by element, because equals on arrays only compares
                // references.
                if (f.getType() == int[].class) {
                    assertArrayEquals(what, (int[]) expected, (int[]) f.get(null));
                } else {
                    assertEquals(what, expected, f.get(null));
                }
            }
        }
    }
}
