package xb;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class a_2 {
    /** UTF-8. */
    public static final Charset a = StandardCharsets.UTF_8;
}
