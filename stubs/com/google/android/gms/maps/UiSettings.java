// Stand-in for Google Play services (maps): the map's UI settings; a() … h() are setters whose arguments the app lost.
package com.google.android.gms.maps;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class UiSettings {

    private final Set<Character> applied = new TreeSet<>();

    public void a() { applied.add('a'); }

    public void b() { applied.add('b'); }

    public void c() { applied.add('c'); }

    public void d() { applied.add('d'); }

    public void e() { applied.add('e'); }

    public void f() { applied.add('f'); }

    public void g() { applied.add('g'); }

    public void h() { applied.add('h'); }

    /** The letters of the setters called so far. */
    public Set<Character> getApplied() {
        return Collections.unmodifiableSet(applied);
    }
}
