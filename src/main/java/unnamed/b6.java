package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class b6 {

    static final Charset a = StandardCharsets.UTF_8;
}
