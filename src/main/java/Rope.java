/*
 * A launcher entity that slides along a chain of Track segments. It carries two queued ball
 * sprites: leftSprite is the one that fires and rightSprite is the next one. It also spawns two
 * rope node sprites. attach spawns the sprites and places the rope on a track. handleKeys turns
 * key bits into swapping, firing and pushing, and update moves the rope along the tracks and
 * positions the balls. Firing, rotating the queue and choosing the next kind all go through the
 * shared GameScene.currentRope, so they affect that rope rather than necessarily this one.
 * performAction applies pickup effects, and render draws the body, the balls and an optional
 * two-colour rope line.
 */
import javax.microedition.lcdui.Graphics;

public final class Rope extends EntityBase
{
   /**
    * drawRope cycles through these colours using GameCanvas.stateFrames.
    */
   public final static int[] COLORS = new int[] { 0xFFFFDD, 0xCCCCAA, 0x999977, 0xCCCCAA };
   public final static byte[] STEPS = new byte[] { 2, 10, 50, 35 };

   /**
    * Static, so every attach overwrites the nodes that earlier ropes held.
    */
   public static final Sprite[] ropeNodes = new Sprite[2];
   public Sprite leftSprite;
   public Sprite rightSprite;
   /**
    * Added to phase on each update and clamped to plus or minus 768. Negative values move toward
    * track.next, positive values toward track.prev.
    */
   public int velocity;
   public int accel;
   /**
    * Distance along the current track, kept between 0 and track.length by update.
    */
   public int phase;
   public int angle;
   public int points;
   public int aimGuide;
   public int shotSpeed;
   public int spare;
   public int hits;
   public int extraTime;
   public Track track;

   public Rope()
   {
      this.leftSprite = null;
      this.rightSprite = null;
      this.velocity = 0;
      this.accel = 0;
      this.phase = 0;
      this.angle = 90;
      this.points = 0;
      this.aimGuide = 0;
      this.shotSpeed = 0;
      this.spare = 0;
      this.hits = 0;
      this.extraTime = 0;
      this.track = null;
   }

   /**
    * The Sprite spawned last is read back from GameScene.sprites at index spriteCount - 1, so each spawn
    * must be followed directly by that read.
    */
   public final void attach(final Track start, final int angle)
   {
      this.track = start;
      // x and y hold the raw track coordinates until the first update replaces them with the form
      // shifted left by 8.
      super.setAll(0, 0, 2, this.track.posX, this.track.posY);
      this.x = this.track.posX;
      this.y = this.track.posY;

      for(int i = 0; i < 2; ++i)
      {
         Sprite.spawn(-1, GameScene.spriteCount, 2048, 0, 0, 2);
         ropeNodes[i] = GameScene.sprites[GameScene.spriteCount - 1];
      }

      // pickNextKind reads GameScene.currentRope.rightSprite rather than this rope's sprite, so
      // the kinds drawn here depend on which rope is current at that moment. Mode 1 loads kind 17
      // into both slots.
      switch(GameScene.mode)
      {
      case 0:
         Sprite.spawn(pickNextKind(), GameScene.spriteCount, 256, 0, 0, 2);
         this.rightSprite = GameScene.sprites[GameScene.spriteCount - 1];
         Sprite.spawn(pickNextKind(), GameScene.spriteCount, 256, 0, 0, 2);
         this.leftSprite = GameScene.sprites[GameScene.spriteCount - 1];
         break;
      case 1:
         Sprite.spawn(17, GameScene.spriteCount, 256, 0, 0, 2);
         this.leftSprite = GameScene.sprites[GameScene.spriteCount - 1];
         Sprite.spawn(17, GameScene.spriteCount, 256, 0, 0, 2);
         this.rightSprite = GameScene.sprites[GameScene.spriteCount - 1];
         break;
      }

      this.velocity = 0;
      this.accel = 0;
      // The rope starts halfway along a default-length track.
      this.phase = Track.defaultLength() / 2;
      this.angle = angle;
      this.parent = ObjectPool.acquire(18);
   }

   // Chooses the kind of the next queued ball from the remaining counts.
   public static int pickNextKind()
   {
      // total always sums counts, even when altCounts drive the choice.
      int total = 0;
      int nonZero = 0;
      int last = 0;
      int nonZeroIndex = 0;
      // nonZero counts the kinds that have a positive count. nonZeroIndex ends as the highest such
      // kind that differs from the current right kind, or 0 if none differs.
      if(GameScene.useAltCounts)
      {
         for(int i = 0; i < 6; ++i)
         {
            total += GameScene.counts[i];
            if(GameScene.altCounts[i] > 0)
            {
               ++nonZero;
               last = i;
               if(i != GameScene.currentRope.rightSprite.kind)
               {
                  nonZeroIndex = i;
               }
            }
         }
      } else
      {
         for(int i = 0; i < 6; ++i)
         {
            total += GameScene.counts[i];
            if(GameScene.counts[i] > 0)
            {
               ++nonZero;
               last = i;
               if(i != GameScene.currentRope.rightSprite.kind)
               {
                  nonZeroIndex = i;
               }
            }
         }
      }

      // With no kinds left, the current right kind is repeated.
      if(nonZero == 0)
      {
         return GameScene.currentRope.rightSprite.kind;
      } else if(nonZero == 1)
      {
         return last;
      } else if(nonZero == 2)
      {
         if(GameScene.useAltCounts)
         {
            --GameScene.altCounts[nonZeroIndex];
            GameScene.altCounts[6] = 2;
         }

         return nonZeroIndex;
      } else
      {
         // In non-alt mode, three or more positive counts make total positive, so this branch can
         // only be reached in alt mode.
         if(total == 0)
         {
            return GameUtil.randomInt(3);
         } else
         {
            int roll = GameUtil.randomInt(total);
            if(GameScene.useAltCounts)
            {
               int candidate;
               // This draw is repeated until it finds a kind with altCounts left that differs from
               // the right kind. Since three or more kinds have counts, at least two qualify.
               for(candidate = GameUtil.randomInt(6); GameScene.currentRope.rightSprite.kind == candidate || GameScene.altCounts[candidate] == 0; candidate = GameUtil.randomInt(6))
               {
               }

               --GameScene.altCounts[candidate];
               --GameScene.altCounts[6];
               return candidate;
            } else
            {
               // Weighted pick: the roll is reduced by each count until it falls inside one. For
               // example, counts {2,0,3,0,1,0} with a roll of 4 skip index 0 (roll becomes 2) and
               // index 1, then land on 2. If 2 is the right kind, nonZeroIndex (4) is returned
               // instead.
               for(int i = 0; i < 6; ++i)
               {
                  if(roll >= GameScene.counts[i])
                  {
                     roll -= GameScene.counts[i];
                  } else
                  {
                     if(i == GameScene.currentRope.rightSprite.kind)
                     {
                        return nonZeroIndex;
                     }

                     return i;
                  }
               }

               return 0;
            }
         }
      }
   }

   public static final void yieldThread()
   {
      Thread.yield();
   }

   public final void update()
   {
      if(this.parent != null)
      {
         this.parent.tick();
      }

      // Phase advances before velocity takes the new acceleration, so acceleration affects
      // movement from the next update on.
      this.phase += this.velocity;
      this.velocity += this.accel;
      this.velocity = GameUtil.clamp(this.velocity, -768, 768);
      if(this.phase < 0)
      {
         do
         {
            // Walks backward into the next segments, adding each length, until phase is
            // non-negative. At the chain's end (null or kind -1), the rope stops at phase 0.
            if(this.track.next == null || this.track.next.kind == -1)
            {
               this.velocity = 0;
               this.phase = 0;
               break;
            }

            this.track = this.track.next;
            this.phase += this.track.length;
         }
         while(this.phase < 0);
      }

      if(this.phase > this.track.length)
      {
         do
         {
            // Walks forward into the previous segments, subtracting lengths. At the end of the
            // chain, the rope stops at the full length of its current segment.
            if(this.track.prev == null || this.track.prev.kind == -1)
            {
               this.velocity = 0;
               this.phase = this.track.length;
               break;
            }

            this.phase -= this.track.length;
            this.track = this.track.prev;
         }
         while(this.phase >= this.track.length);
      }

      // Position is in 1/256 pixel units: the track origin shifted left by 8 plus the sampled
      // offset scaled by 6. The y value has 1536 added, which is 6 pixels.
      this.x = (this.track.posX << 8) + Track.sample(this.track.kind, this.phase, 0) * 6;
      this.y = (this.track.posY << 8) + Track.sample(this.track.kind, this.phase, 1) * 6 + 1536;
      this.angle = this.computeAngle();
      // The ball offset angle follows GameScene.currentRope's angle, snapped to 65, 90 or 115
      // degrees.
      int angleToUse = 90;
      if(GameScene.currentRope.angle > 100)
      {
         angleToUse = 115;
      } else if(GameScene.currentRope.angle < 80)
      {
         angleToUse = 65;
      }

      // The two balls sit 9 units either side of the centre. The right ball uses the opposite
      // direction (angle + 180).
      this.leftSprite.x = this.x - 9 * GameUtil.cosine(angleToUse);
      this.leftSprite.y = this.y - 9 * GameUtil.sine(angleToUse);
      this.rightSprite.x = this.x - 9 * GameUtil.cosine(angleToUse + 180);
      this.rightSprite.y = this.y - 9 * GameUtil.sine(angleToUse + 180);
      Sprite.updateAll();
   }

   public final void render(final Graphics g)
   {
      if(this.parent != null)
      {
         this.drawRope(g);
         // The frame at offset+1 is drawn first, then the balls, then the offset+0 frame on top,
         // all centred on the pixel position.
         this.parent.setFrame(this.frameOffset(1));
         this.parent.draw((this.x >> 8) - (this.parent.getFrameWidth() >> 1), (this.y >> 8) - (this.parent.getFrameHeight() >> 1), g);
         this.leftSprite.paint(g);
         this.rightSprite.paint(g);
         this.parent.setFrame(this.frameOffset(0));
         this.parent.draw((this.x >> 8) - (this.parent.getFrameWidth() >> 1), (this.y >> 8) - (this.parent.getFrameHeight() >> 1), g);
      }
   }

   private int frameOffset(int o) {
      int offset = 0;
      // Angles from 80 to 100 use frames 0 and 1, angles below 80 use frames 2 and 3, and angles
      // above 100 use frames 4 and 5.
      if(this.angle >= 80 && this.angle <= 100) {
         offset = 0;
      } else if(this.angle < 80) {
         offset = 2;
      } else {
         offset = 4;
      }
      
      return offset  + o;
   }

   private int computeAngle() {
      int a = 90;
      // Multiplication binds tighter than the shift, so this is (phase*360)<<8. For example, phase
      // 1000 gives 92,160,000, divided by 2995*1608 (4,815,960) gives da = 19, so kind 171 yields
      // 71.
      int xd = (this.phase) * 360 << 8;
      int pixels = 2995;
      int length = 1608;
      int da = xd / (pixels * length);


      // Track kinds 169 and 170 are fixed tilts. Kinds 171 to 174 tilt by da from a base angle,
      // and any other kind stays at 90.
      switch(this.track.kind) {
         case 169:
            a = 70;
            break;
         case 170:
            a = 110;
            break;
         case 171:
            a = 90 - da;
            break;
         case 172:
            a = 70 + da;
            break;
         case 173:
            a = 90 + da;
            break;
         case 174:
            a = 110 - da;
            break;
      }

      return a;
   }


   public final void handleKeys()
   {
      int keyState = GameCanvas.keyState;
      // Bit 8 swaps and bits 1 or 2 fire, both only when keyJustPressed is false. Bit 16 alone
      // pushes left and bit 4 alone pushes right, while both or neither decelerate.
      if((keyState & 8) > 0 && !GameCanvas.keyJustPressed)
      {
         this.swapSprites();
      }

      if((keyState & 2) > 0 || (keyState & 1) > 0)
      {
         if(!GameCanvas.keyJustPressed)
         {
            fireShot();
         }

      }
      if((keyState & 16) > 0 && (keyState & 4) == 0)
      {
          pushLeft();
      } else if((keyState & 4) > 0 && (keyState & 16) == 0)
      {
          pushRight();
      } else {
          this.decelerate();
      }

   }

   private void pushRight()
   {
      // Reversing direction quarters the speed (integer division toward zero, so -300 becomes
      // -75). Otherwise the speed is raised to at least 128.
      if(this.velocity < 0)
      {
         this.velocity /= 4;
      } else if(this.velocity < 128)
      {
         this.velocity = 128;
      }

      this.accel = 128;
   }

   private void pushLeft()
   {
      if(this.velocity > 0)
      {
         this.velocity /= 4;
      } else if(this.velocity > -128)
      {
         this.velocity = -128;
      }

      this.accel = -128;
   }

   private void decelerate() {
      this.accel = 0;
      // Repeated calls decay the speed, for example 768, 192, 48, 12, 3, then 0.
      this.velocity /= 4;
   }

   private void swapSprites() {
      if(GameScene.freezeTimer > 0)
      {
         return;
      }
      // Kind and flags are swapped together so that a spread flag stays with its ball. The frames
      // are then refreshed from the new kinds.
      int kind = this.leftSprite.kind;
      this.leftSprite.kind = this.rightSprite.kind;
      this.rightSprite.kind = kind;
      int flags = this.leftSprite.flags;
      this.leftSprite.flags = this.rightSprite.flags;
      this.rightSprite.flags = flags;
      this.leftSprite.parent.setFrame(this.leftSprite.kind);
      this.rightSprite.parent.setFrame(this.rightSprite.kind);
   }

   /**
    * Static: it acts on GameScene.currentRope, not on the rope that received the key.
    */
   private static void fireShot()
   {
      if(GameScene.freezeTimer > 0)
      {
         return;
      }

      // Kind -1 marks an empty left slot. Each shot sets it, so firing again needs rotateQueue or
      // a pickup to refill the slot.
      if(GameScene.currentRope.leftSprite.kind == -1)
      {
         return;
      }


      if (GameScene.currentRope.leftSprite.kind == 17) {
         GameUtil.playSound(14);
      }

      // Shot speed 2 gives 2176. An active bonus overrides this, and kind 17 overrides both.
      int v = 1280 + GameScene.currentRope.shotSpeed * 448;
      if (GameScene.bonusTimer > 0) {
         v = 3072;
      }

      if (GameScene.currentRope.leftSprite.kind == 17) {
         v = GameScene.mode == 0 ? 12800 : 3584;
      }

      // Flag 512 fires one spread of four shots and is then cleared; the fourth shot is -30 left
      // of SCREEN_WFP_HALF and +30 otherwise.
      if(GameScene.currentRope.leftSprite.hasFlags(512))
      {
         Sprite.spawn(GameScene.currentRope.leftSprite.kind, GameScene.spriteCount, 1024, GameScene.currentRope.x, GameScene.currentRope.y, 2, v, 0, GameScene.currentRope.angle, true);
         Sprite.spawn(GameScene.currentRope.leftSprite.kind, GameScene.spriteCount, 1024, GameScene.currentRope.x, GameScene.currentRope.y, 2, v, 0, GameScene.currentRope.angle + 15, true);
         Sprite.spawn(GameScene.currentRope.leftSprite.kind, GameScene.spriteCount, 1024, GameScene.currentRope.x, GameScene.currentRope.y, 2, v, 0, GameScene.currentRope.angle - 15, true);
         Sprite.spawn(GameScene.currentRope.leftSprite.kind, GameScene.spriteCount, 1024, GameScene.currentRope.x, GameScene.currentRope.y, 2, v, 0, GameScene.currentRope.angle + (GameScene.currentRope.x < GameCanvas.SCREEN_WFP_HALF ? -30 : 30), true);
         GameScene.currentRope.leftSprite.clearFlags(512);
      } else
      {
         Sprite.spawn(GameScene.currentRope.leftSprite.kind, GameScene.spriteCount, 1024, GameScene.currentRope.x, GameScene.currentRope.y, 2, v, 0, GameScene.currentRope.angle, true);
      }

      // The shots are spawned from the rope's centre at its current angle before the slot is
      // emptied.
      GameScene.currentRope.leftSprite.kind = -1;
      GameScene.shotCount++;
   }

   public final static void rotateQueue()
   {
      // No rotation while kinds 15-17 are loaded, while frozen, or outside play (levelState 3).
      if(GameScene.currentRope.leftSprite.kind >= 15 && GameScene.currentRope.leftSprite.kind < 18 || GameScene.freezeTimer > 0 || GameScene.levelState != 3)
      {
         return;
      }

      GameScene.currentRope.leftSprite.kind = GameScene.currentRope.rightSprite.kind;
      GameScene.currentRope.leftSprite.flags = GameScene.currentRope.rightSprite.flags;
      // pickNextKind runs before this assignment, so it compares against the kind just moved to the
      // left slot.
      GameScene.currentRope.rightSprite.kind = GameScene.mode == 1 ? 17 : Rope.pickNextKind();
      // Flags 256 match the flags that attach spawns balls with.
      GameScene.currentRope.rightSprite.flags = 256;
      GameScene.currentRope.leftSprite.parent.setFrame(GameScene.currentRope.leftSprite.kind);
      GameScene.currentRope.rightSprite.parent.setFrame(GameScene.currentRope.rightSprite.kind);
   }

   public final void performAction(final int aAction)
   {
      int textx = this.x;
      // 7680 is 30 pixels above the rope in the 1/256 unit.
      int texty = this.y - 7680;

      switch(aAction)
      {
      case 21:
         GameScene.tapCount = 0;
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 147);
         break;
      case 22:
         // Pickup codes 22 and 30 also set flag 512, so the next fireShot sends a spread of four.
         this.leftSprite.kind = 15;
         this.leftSprite.parent.setFrame(this.leftSprite.kind);
         this.leftSprite.addFlags(512);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 139);
         break;
      case 23:
         GameScene.bonusTimer += 75;
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 143);
         break;
      case 24:
         // Codes 24, 26 and 28 call GameScene.shift with 0, -68 and 12.
         GameScene.shift(0);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 146);
         break;
      case 25:
         GameScene.shieldTimer += 75;
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 142);
         Sprite.updateAll();
         break;
      case 26:
         GameScene.shift(-68);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 144);
         break;
      case 27:
         this.leftSprite.kind = 16;
         this.leftSprite.parent.setFrame(this.leftSprite.kind);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 140);
         break;
      case 28:
         GameScene.shift(12);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 145);
         break;
      case 29:
         this.leftSprite.kind = 15;
         this.leftSprite.parent.setFrame(this.leftSprite.kind);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 138);
         break;
      case 30:
         this.leftSprite.kind = 16;
         this.leftSprite.parent.setFrame(this.leftSprite.kind);
         this.leftSprite.addFlags(512);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 141);
         break;
      case 31:
         this.leftSprite.kind = 17;
         this.leftSprite.parent.setFrame(this.leftSprite.kind);
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 137);
         break;
      case 32:
         GameScene.extraLives = 0;
         GameUtil.playSound(16);
         FloatingText.spawn(49, 0, textx, texty, 148);
         break;
      case 33:
         GameUtil.playSound(12);
         // Each point adds 1000 to the score: code 33 adds 1 point and code 34 adds 5.
         ++this.points;
         GameScene.score += 1000;
         FloatingText.spawn(59, 0, textx, texty, 1);
         FloatingText.spawn(50, 0, textx, texty, 1000);
         break;
      case 34:
         GameUtil.playSound(12);
         this.points += 5;
         GameScene.score += 5000;
         FloatingText.spawn(59, 0, textx, texty, 5);
         FloatingText.spawn(50, 0, textx, texty, 5000);
      }

      // Both counters rise for any action code, including codes that no case matches.
      ++GameScene.actionCount;
      ++GameScene.turnCount;
   }

   private void drawRope(final Graphics g) {
      // Drawn only while aimGuide is nonzero or a shield is active, and never in mode 1.
      if(this.aimGuide == 0 && GameScene.shieldTimer <= 0) {
         return;
      }

      if(GameScene.mode == 1)
      {
         return;
      }

      GameCanvas.clipToScreen(g);

      // Side 0 joins the rope centre to node 0, and side 1 joins node 0 to node 1.
      for(int side = 0; side < 2; ++side)
      {
         int x0 = side == 0 ? (this.x >> 8) : (ropeNodes[side - 1].x >> 8);
         int y0 = side == 0 ? (this.y >> 8) : (ropeNodes[side - 1].y >> 8);
         int x1 = ropeNodes[side].x >> 8;
         int y1 = ropeNodes[side].y >> 8;

         // Each segment is drawn twice, at x offsets -1 and 0, in neighbouring palette colours.
         // This gives a 2-pixel line whose colours shift each frame.
         for(int i = 0; i < 2; ++i)
         {
            g.setColor(COLORS[(GameCanvas.stateFrames + i) % COLORS.length]);
            g.drawLine(x0 + i - 1, y0, x1 + i - 1, y1);
         }
      }

   }

}
