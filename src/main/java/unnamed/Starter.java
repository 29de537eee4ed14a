package unnamed;

import cn.uc.application.app.WebClient;

public class Starter {
    public Starter(WebClient p0) {
    }
}
