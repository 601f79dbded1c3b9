public abstract class EntityBase {

  public int kind = -1;
  public int posX = 0;
  public int flags = 0;
  public int sizeX = 0;
  public int sizeY = 0;
  public ObjectPool parent = null;

  public final void setAll(int kind, int posX, int flags, int sizeX, int sizeY) {
    this.kind = kind;
    this.posX = posX;
    this.flags = flags;
    this.sizeX = sizeX;
    this.sizeY = sizeY;
  }

  public void reset() {
    this.kind = -1;
    this.posX = this.flags = this.sizeX = this.sizeY = 0;
    // Resetting also hands the owning pool to ObjectPool.release, so this must be called at most
    // once per use.
    ObjectPool.release(this.parent);
  }

  public static void yieldThread() {
    Thread.yield();
  }

  public final void addFlags(int mask) {
    this.flags |= mask;
  }

  public final void clearFlags(int mask) {
    // XOR with -1 inverts the mask, so only the given bits are cleared.
    this.flags &= (mask ^ -1);
  }

  public final boolean hasFlags(int mask) {
    boolean result = false;
    if ((this.flags & mask) != 0) {
      result = true;
    }
    return result;
  }
}
