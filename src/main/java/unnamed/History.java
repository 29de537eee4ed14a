package unnamed;

import java.util.*;

public class History {
    public Vector urls;
}
