/**
 * One hop of a checkers path: from one packed square (0..31) to another.
 */
public final class Square {
    private byte from;
    private byte to;

    public Square(int from, int to) {
        this.from = (byte)from;
        this.to = (byte)to;
    }

    public final int getFrom() {
        return this.from;
    }

    public final int getTo() {
        return this.to;
    }
}
