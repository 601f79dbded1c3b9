/**
 * Abstract base for pooled entities, holding a kind, position fields and a bit-flag word. setAll
 * fills them in one call. reset sets kind back to -1, zeroes the rest and passes parent to
 * ObjectPool.release. The flag helpers set, clear or test mask bits.
 */
public abstract class EntityBase {

  public int kind = -1;
  public int posX = 0;
  public int flags = 0;
  public int x = 0;
  public int y = 0;
  public ObjectPool parent = null;

  public final void setAll(int kind, int posX, int flags, int x, int y) {
    this.kind = kind;
    this.posX = posX;
    this.flags = flags;
    this.x = x;
    this.y = y;
  }

  public void reset() {
    this.kind = -1;
    this.posX = this.flags = this.x = this.y = 0;
    ObjectPool.release(this.parent);
  }

  public static void yieldThread() {
    Thread.yield();
  }

  public final void addFlags(int mask) {
    this.flags |= mask;
  }

  public final void clearFlags(int mask) {
    this.flags &= ~mask;
  }

  public final boolean hasFlags(int mask) {
    return (this.flags & mask) != 0;
  }
}
