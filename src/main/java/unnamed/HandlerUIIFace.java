package unnamed;

public interface HandlerUIIFace {
}
