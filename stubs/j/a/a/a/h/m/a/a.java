/*
 * Stand-in for an outside library's mirror class: MirrorFieldSupplier reads its field d by
 * reflection.
 */
package j.a.a.a.h.m.a;

import org.lormerex.autojspro.v8.j2v8.V8Object;

public class a {
    V8Object d;
}
