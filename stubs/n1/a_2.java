// Stand-in for the advertising-id client of Google Play services, which needs the device's Play services:
// a(Context) answers with an id made once per process.
package n1;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import r1.g_2;
import r1.h_2;

public class a_2 {
    private static final String ID = UUID.randomUUID().toString();

    public static a_3 a(Context context) throws IOException, h_2, g_2 {
        return new a_3(ID);
    }

    public static final class a_3 {
        private final String id;

        a_3(String id) {
            this.id = id;
        }

        public String a() {
            return id;
        }
    }
}
