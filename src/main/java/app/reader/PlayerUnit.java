/*
 * A unit on the tile map that walks, shoots, uses a knife and can die, driven once per frame
 * through update and drawn through draw. Movement is two-phase: startMove stores a fixed-point
 * candidate position in proposedX/proposedY, and the next update checks triggers and tiles at that
 * candidate before copying it into the real position. When a step is blocked, trySlide may set the
 * shared static want flags, which steer later blocked steps around the obstacle. A byte state
 * drives the logic: most states wait for their non-looping animation to finish, which draw reports
 * through animationDone, and then advance.
 */
package app.reader;

import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Entity {
   public int selectedSlot;
   /**
    * Indexed by selectedSlot in startAction; value 0 starts the firing sequence and value 1 starts
    * the knife action.
    */
   public static final byte[] actions;
   public byte unitType;
   /**
    * These per-direction tables are indexed by direction 0 to 3; direction 3 reuses direction 2's
    * animation, and setDirection gives it flip 2 instead of 0.
    */
   public static final byte[] idleAnims;
   public static final byte[] walkAnims;
   public static final byte[] hitAnims;
   public static final byte[] aimAnims;
   public static final byte[] shootAnims;
   public static final byte[] dieAnims;
   public static final byte[] knifeAnims;
   /**
    * Frame shown in state 6. Every entry is 68, so the frame is the same whatever the direction.
    */
   public static final short[] deadFrames;
   public SpriteAnimation sprite;
   public byte direction;
   private byte flip;
   /**
    * The value shown to the player; update moves it toward energy in steps of at most 5.
    */
   public byte displayEnergy;
   /**
    * Kept in 0..100 by changeEnergy.
    */
   byte energy;
   /**
    * Fixed-point candidate position with 10 fractional bits. moveOneStep sets it, tryMove and
    * touchesTrigger test it, and updateState commits it.
    */
   public int proposedX;
   public int proposedY;
   /**
    * Static, so it is shared by all units; every unit's update lowers the countdown, so with two
    * units updating each frame it falls by 80 per frame.
    */
   public static int[] pendingMessage;
   /**
    * Vehicle that state 5 wakes when its animation ends; may be null.
    */
   public Vehicle spawner;
   /**
    * The four static slide flags are set by trySlide and read on the next blocked step; only the
    * unit that is GameCanvas.player reads or clears them.
    */
   public static boolean wantLeft;
   public static boolean wantUp;
   public static boolean wantRight;
   public static boolean wantDown;
   /**
    * True while any of the four flags is set; tryMove reads it to decide whether a blocked unit
    * goes idle.
    */
   public static boolean hasWant;

   private short deadFrame() {
      return deadFrames[this.direction];
   }

   public PlayerUnit(byte type) {
      this.sprite = null;
      this.unitType = type;
      this.initState();
   }

   // Positions are kept in fixed point with 10 fractional bits.
   public final void setPosition(int x, int y){
      // Example: x = 10 becomes fixedX = 10240. Setting the proposed position equal to the real
      // one means the next update has nothing to commit.
      super.fixedX = x << 10;
      super.fixedY = y << 10;
      this.proposedX = super.fixedX;
      this.proposedY = super.fixedY;
      super.looping = true;
      // The sprite is only assigned here, so update in states 2 to 7 and draw need setPosition to
      // have been called first.
      this.sprite = GameCanvas.playerSprites;
   }
   public final int getWidth() {
      return super.width;
   }

   public final int getHeight() {
      return super.height;
   }

   private void initState() {
      // Width 15 and height 27 give the sprite rectangle used by getLeft and getHead; the 25 by 8
      // box is used by the trigger and wake-up overlap tests.
      super.width = 15;
      super.height = 27;
      this.direction = GameCanvas.startDirections[GameCanvas.levelIndex];
      this.energy = 100;
      this.displayEnergy = this.energy;
      super.boxWidth = 25;
      super.boxHeight = 8;
      this.startIdle();
   }

   public final void startIdle() {
      // The guard makes repeated calls while already in state 0 do nothing, so they don't restart
      // the idle state.
      if (super.state != 0) {
         this.setState((byte)0, GameMap.currentTime());
         this.setAnimation((byte)0, idleAnims[this.direction], true);
      }
   }

   public final void setDirection(byte newDirection) {
      this.direction = newDirection;
      this.flip = 0;
      if (this.direction == 3) {
         this.flip = 2;
      }

   }

   /**
    * Example: the -100 from checkTile takes any energy from 0 to 100 to 0 or below, which enters
    * state 4 and plays the direction's die animation. A change that leaves energy above 0 plays
    * sound 0 instead.
    */
   public final void changeEnergy(byte amount) {
      this.energy += amount;
      if (this.energy > 100) {
         this.energy = 100;
      }

      if (this.energy <= 0) {
         this.energy = 0;
         this.setState((byte)4, GameMap.currentTime());
         this.setAnimation((byte)0, dieAnims[this.direction], false);
      } else {
         GameCanvas.playSound((byte)0, true);
      }

   }

   public final void update(long time, boolean flag) {
      // The shown energy moves toward the real value by at most 5 per update.
      if (this.displayEnergy > this.energy) {
         // Example: displayEnergy 100 and energy 0 give 95, 90 and so on, reaching 0 after 20
         // updates.
         this.displayEnergy = (byte)Math.max(this.energy, this.displayEnergy - 5);
      } else if (this.displayEnergy < this.energy) {
         this.displayEnergy = (byte)Math.min(this.energy, this.displayEnergy + 5);
      }

      // The state machine runs first, so a move it commits this frame is already in place for the
      // wake-up and pickup checks.
      this.updateState(time);
      this.updateNearby();
      this.handleCollisions();
   }

   private void handleCollisions() {
      // pendingMessage holds a message index and a countdown before that message is shown.
      if (pendingMessage != null) {
         // Example: [5, 80] counts down to 40, 0 and then -40. On the fourth update strings[107]
         // is shown and the message is cleared. An index of -1 leaves the entry in place and never
         // shows anything.
         if (pendingMessage[1] >= 0) {
            pendingMessage[1] -= 40;
         } else if (pendingMessage[0] != -1) {
            GameCanvas.showMessage(GameCanvas.strings[pendingMessage[0] + 102]);
            pendingMessage = null;
         }
      }

      if (GameCanvas.visibleUnits != null) {
         for(int index = 0; index < GameCanvas.visibleUnits.size(); ++index) {
            Vehicle other;
            if ((other = (Vehicle)GameCanvas.visibleUnits.elementAt(index)).active) {
               switch(other.phase) {
                  // Only active vehicles in phase 3 with tier 6 are tested. A touched vehicle is
                  // deactivated, so it is reported only once.
                  case 3:
                     switch(other.tier) {
                        case 6:
                           if (collides(other, this)) {
                              other.active = false;
                              GameMap.onObjectTouched();
                           }
                     }
                  default:
               }
            }
         }
      }

   }

   /**
    * Tests a 15 by 4 strip that is centred on X and ends 4 pixels above Y, just above the feet,
    * against the other vehicle's full rectangle.
    */
   private static boolean collides(Vehicle other, PlayerUnit unit) {
      int left = unit.getX() - 7;
      int top = unit.getY() - 4;
      int boxW = 15;
      byte boxH = 4;
      int otherX = other.getX();
      int otherY = other.getY();
      int otherWidth = other.getWidth();
      int otherHeight = other.getHeight();
      return Collision.intersects(left, top, boxW, boxH, otherX, otherY, otherWidth, otherHeight);
   }

   /**
    * Only the dying state 4 refuses control; states 6 and 7 still report true.
    */
   public final boolean isControllable() {
      switch(super.state) {
         case 4:
            return false;
         default:
            return true;
      }
   }

   /**
    * Projectile axes match moveOneStep: direction 0 is +Y, 1 is -Y, 2 is -X and 3 is +X, each at
    * speed 6666. Horizontal shots start 4 pixels higher.
    */
   private final void fireProjectile() {
      int speedY = 0;
      int startX = 0;
      int startY = 0;
      int speedX = 0;
      switch(this.direction) {
         case 0:
            speedY = 6666;
            startX = this.getX();
            startY = this.getY();
            break;
         case 1:
            speedY = -6666;
            startX = this.getX();
            startY = this.getY();
            break;
         case 2:
            speedX = -6666;
            startX = this.getX();
            startY = this.getY() - 4;
            break;
         case 3:
            speedX = 6666;
            startX = this.getX();
            startY = this.getY() - 4;
            break;
         default:
            startX = this.getX();
            startY = this.getY();
      }

      GameCanvas.spawnUnit(startX, startY, speedX, speedY, this);
      GameCanvas.playSound((byte)1, true);
   }

   private final void updateState(long time) {
      long elapsed = time - super.stateTime;
      switch(super.state) {
         case 0:
         case 1:
            // A touched trigger or a blocked tile returns before the commit below, so the unit
            // stays where it was.
            if (this.touchesTrigger() || this.tryMove(time)) {
               return;
            }

            // A step that is not blocked ends any pending slide: the player goes idle and all want
            // flags clear.
            this.endSlide();
            // proposedX and proposedY hold the proposed position. They are copied into the real
            // position only here, after neither a trigger nor a blocking tile stopped the move.
            if (this.proposedX != super.fixedX || this.proposedY != super.fixedY) {
               super.setX(this.proposedX >> 10);
               super.setY(this.proposedY >> 10);
            }
            break;
         case 2:
            // animationDone is set by draw when a non-looping animation reports -1, so the state
            // advances on whichever comes first, that report or the sprite's own elapsed-time
            // check.
            if (super.animationDone || this.sprite.isFinished(super.animation, elapsed)) {
               this.setState((byte)3, time);
               this.fireProjectile();
               this.setAnimation((byte)0, shootAnims[this.direction], false);
            }
            break;
         case 3:
            if (super.animationDone || this.sprite.isFinished(super.animation, elapsed)) {
               this.startIdle();
            }
            break;
         case 4:
            // In state 4 the death animation is followed by state 6, which clears gameStarted and
            // shows the fixed dead frame.
            GameCanvas.actionTimer = 0;
            if (super.animationDone || this.sprite.isFinished(super.animation, elapsed)) {
               this.setState((byte)6, time);
               GameCanvas.gameStarted = false;
               this.setAnimation((byte)1, this.deadFrame(), false);
            }
            break;
         case 5:
            if (super.animationDone || this.sprite.isFinished(super.animation, elapsed)) {
               if (this.spawner != null) {
                  this.spawner.awake = true;
               }

               this.startIdle();
            }
            break;
         case 6:
            // About five seconds after reaching state 6, renderMode is set to 4.
            if (elapsed > 5000L) {
               GameCanvas.renderMode = 4;
            }
            break;
         case 7:
            if (super.animationDone || this.sprite.isFinished(super.animation, elapsed)) {
               this.startIdle();
            }
      }

   }

   private void endSlide() {
      if (this == GameCanvas.player && hasWant) {
         this.startIdle();
         wantLeft = false;
         wantUp = false;
         wantRight = false;
         wantDown = false;
         hasWant = false;
      }

   }

   // When blocked, the selected unit checks whether it can slide around the obstacle.
   private void trySlide(int x, int y) {
      // wantDown starts a direction-3 (+X) step, wantRight a direction-2 (-X) step, wantLeft a
      // direction-1 (-Y) step and wantUp a direction-0 (+Y) step. Each then sets the real
      // coordinate directly, without a tile check.
      if (this == GameCanvas.player) {
         if (wantRight) {
            this.startMove((byte)2);
            // Subtraction binds before the shift, so this is (proposedX - 512) >> 10: the stepped
            // fixed-point X less half a pixel, in whole pixels.
            this.setX(this.proposedX - 512 >> 10);
         } else if (wantDown) {
            this.startMove((byte)3);
            this.setX(this.proposedX + 512 >> 10);
         } else if (wantLeft) {
            this.startMove((byte)1);
            this.setY(this.proposedY - 512 >> 10);
         } else if (wantUp) {
            this.startMove((byte)0);
            this.setY(this.proposedY + 512 >> 10);
         } else {
            // With no flag yet set, it looks for open tiles beside the obstacle. Both probe points
            // must be walkable on both layers before a flag is set.
            int edge;
            byte firstGround;
            byte firstOverlay;
            byte secondGround;
            byte secondOverlay;
            switch(this.direction) {
               case 0:
               case 1:
                  // Example with tileWidth 16: x = 37 snaps to 32. If getX() is 42, then 42 - 32 =
                  // 10 > 8, so the column at 48 is checked.
                  x = x / GameCanvas.levelData.tileWidth * GameCanvas.levelData.tileWidth;
                  if (this.getX() - x > GameCanvas.levelData.tileWidth >> 1) {
                     edge = x + GameCanvas.levelData.tileWidth;
                     firstGround = GameMap.tileAt(edge, y, 0);
                     firstOverlay = GameMap.tileAt(edge, y, 1);
                     secondGround = GameMap.tileAt(edge, this.getY(), 0);
                     secondOverlay = GameMap.tileAt(edge, this.getY(), 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantDown = true;
                        hasWant = true;
                     }
                  } else {
                     edge = x - GameCanvas.levelData.tileWidth;
                     firstGround = GameMap.tileAt(edge, y, 0);
                     firstOverlay = GameMap.tileAt(edge, y, 1);
                     secondGround = GameMap.tileAt(edge, this.getY(), 0);
                     secondOverlay = GameMap.tileAt(edge, this.getY(), 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantRight = true;
                        hasWant = true;
                     }
                  }
                  break;
               case 2:
                  // Moving along X, the row below (+tileHeight) is checked when the unit is more
                  // than half a tile below the row's top, and the row above otherwise.
                  y = y / GameCanvas.levelData.tileHeight * GameCanvas.levelData.tileHeight;
                  if (this.getY() - y > GameCanvas.levelData.tileHeight >> 1) {
                     edge = y + GameCanvas.levelData.tileHeight;
                     firstGround = GameMap.tileAt(x, edge, 0);
                     firstOverlay = GameMap.tileAt(x, edge, 1);
                     secondGround = GameMap.tileAt(x + GameCanvas.levelData.tileWidth, edge, 0);
                     secondOverlay = GameMap.tileAt(x + GameCanvas.levelData.tileWidth, edge, 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantUp = true;
                        hasWant = true;
                     }
                  } else {
                     edge = y - GameCanvas.levelData.tileHeight;
                     firstGround = GameMap.tileAt(x, edge, 0);
                     firstOverlay = GameMap.tileAt(x, edge, 1);
                     secondGround = GameMap.tileAt(this.getX(), edge, 0);
                     secondOverlay = GameMap.tileAt(this.getX(), edge, 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantLeft = true;
                        hasWant = true;
                     }
                  }
                  break;
               case 3:
                  // Same test as direction 2, except the second probe in the lower row is one tile
                  // to the left (x - tileWidth).
                  y = y / GameCanvas.levelData.tileHeight * GameCanvas.levelData.tileHeight;
                  if (this.getY() - y > GameCanvas.levelData.tileHeight >> 1) {
                     edge = y + GameCanvas.levelData.tileHeight;
                     firstGround = GameMap.tileAt(x, edge, 0);
                     firstOverlay = GameMap.tileAt(x, edge, 1);
                     secondGround = GameMap.tileAt(x - GameCanvas.levelData.tileWidth, edge, 0);
                     secondOverlay = GameMap.tileAt(x - GameCanvas.levelData.tileWidth, edge, 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantUp = true;
                        hasWant = true;
                     }
                  } else {
                     edge = y - GameCanvas.levelData.tileHeight;
                     firstGround = GameMap.tileAt(x, edge, 0);
                     firstOverlay = GameMap.tileAt(x, edge, 1);
                     secondGround = GameMap.tileAt(this.getX(), edge, 0);
                     secondOverlay = GameMap.tileAt(this.getX(), edge, 1);
                     if (isWalkable(firstGround) && isWalkable(firstOverlay) && isWalkable(secondGround) && isWalkable(secondOverlay)) {
                        wantLeft = true;
                        hasWant = true;
                     }
                  }
            }

         }
      }
   }

   public final void startMove(byte newDirection) {
      // Only states 0 and 1 accept a step; in any other state the request is ignored.
      switch(super.state) {
         case 0:
            this.moveOneStep(newDirection);
            this.setState((byte)1, GameMap.currentTime());
            break;
         case 1:
            this.moveOneStep(newDirection);
            break;
         default:
            return;
      }

      this.setAnimation((byte)0, walkAnims[this.direction], true);
   }

   private void moveOneStep(byte newDirection) {
      this.proposedX = super.fixedX;
      this.proposedY = super.fixedY;
      this.setDirection(newDirection);
      // moveOneStep runs before startMove sets state 1, so the first step from state 0 is 512
      // (half a pixel) and later steps are 2048 (two pixels).
      int step = 2048;
      if (super.state != 1) {
         step = 512;
      }

      switch(this.direction) {
         case 0:
            this.proposedY += step;
            break;
         case 1:
            this.proposedY -= step;
            break;
         case 2:
            this.proposedX -= step;
            break;
         case 3:
            this.proposedX += step;
      default:
      }

   }

   private boolean tryMove(long time) {
      boolean blocked = false;
      int tileX = 0;
      int tileY = 0;
      // In direction 0 the probe is boxHeight (8) pixels past the proposed Y. The other directions
      // probe the proposed pixel position itself.
      switch(this.direction) {
         case 0:
            tileX = this.proposedX >> 10;
            tileY = super.boxHeight + (this.proposedY >> 10);
            if (this.checkTile(tileX, tileY, time)) {
               blocked = true;
            }
            break;
         case 1:
            tileX = this.proposedX >> 10;
            tileY = this.proposedY >> 10;
            if (this.checkTile(tileX, tileY, time)) {
               blocked = true;
            }
            break;
         case 2:
            tileX = this.proposedX >> 10;
            tileY = this.proposedY >> 10;
            if (this.checkTile(tileX, tileY, time)) {
               blocked = true;
            }
            break;
         case 3:
            tileX = this.proposedX >> 10;
            tileY = this.proposedY >> 10;
            if (this.checkTile(tileX, tileY, time)) {
               blocked = true;
            }
      }

      if (blocked) {
         this.trySlide(tileX, tileY);
         // If trySlide has set no flag, the unit stops in state 0.
         if (!hasWant) {
            this.startIdle();
         }
      }

      return blocked;
   }

   /**
    * Tiles 0, 4, 5, 1 and 7 pass; 2, 3, 6 and any other value block.
    */
   public static final boolean isWalkable(byte tile) {
      if (!isSafeTile(tile) && tile != 1 && tile != 7) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean isSafeTile(byte tile) {
      switch(tile) {
         case 0:
         case 4:
         case 5:
            return true;
         case 1:
         case 2:
         case 3:
         case 6:
         default:
            return false;
      }
   }

   // Returns true when the tile blocks movement; overlay tile 7 explodes and is cleared.
   private boolean checkTile(int x, int y, long time) {
      byte ground = GameMap.tileAt(x, y, 0);
      byte overlay = GameMap.tileAt(x, y, 1);
      if (isWalkable(ground) && isWalkable(overlay)) {
         // Tile 7 passes the walkability check, so the step is not blocked. It still costs 100
         // energy, and an explosion sprite is queued at the tile's pixel origin before the tile is
         // cleared.
         if (overlay == 7) {
            this.changeEnergy((byte)-100);
            int row = GameMap.toTileY(y);
            GameCanvas.queueSprite(time, GameMap.toTileX(x) * GameCanvas.levelData.tileWidth, row * GameCanvas.levelData.tileHeight, GameCanvas.levelData.tileWidth, GameCanvas.levelData.tileHeight, false, 0);
            GameMap.clearTile(x, y);
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Only rank 0 or 1 vehicles in phase 7 and state 12 that are not free count. Their box is
    * tested one half-height lower than their box position, against the unit's box at the proposed
    * position.
    */
   private boolean touchesTrigger() {
      if (GameCanvas.visibleUnits != null) {
         for(int index = 0; index < GameCanvas.visibleUnits.size(); ++index) {
            Vehicle other;
            if (((other = (Vehicle)GameCanvas.visibleUnits.elementAt(index)).rank == 0 || other.rank == 1) && other.phase == 7 && other.state == 12 && Collision.intersects(boxXAt(this.proposedX >> 10), boxYAt(this.proposedY >> 10), super.boxWidth, super.boxHeight, other.boxX(), other.boxY() + (other.boxHeight >> 1), other.boxWidth, other.boxHeight) && !other.isFree()) {
               this.startIdle();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Always true, so updateNearby depends only on the state and on the vehicle list.
    */
   public static boolean isEnabled() {
      return true;
   }

   /**
    * Returns the first overlapping phase-7 vehicle in list order, not the closest one. Vehicles in
    * state 11 or 12 are skipped.
    */
   private Vehicle findNearestEnemy() {
      for(int index = 0; index < GameCanvas.visibleUnits.size(); ++index) {
         Vehicle other;
         if ((other = (Vehicle)GameCanvas.visibleUnits.elementAt(index)).phase == 7 && Collision.intersects(this.left(), this.top(), this.getWidth(), this.getHeight(), other.getLeft(), other.getTop(), other.spriteWidth, other.hitHeight) && other.state != 11 && other.state != 12) {
            return other;
         }
      }

      return null;
   }

   /**
    * States 1, 2 and 3 count, so aiming and shooting also wake nearby vehicles.
    */
   private boolean isMoving() {
      return super.state == 2 || super.state == 3 || super.state == 1;
   }

   private void updateNearby() {
      if (this.isMoving() && isEnabled() && GameCanvas.visibleUnits != null) {
         for(int index = 0; index < GameCanvas.visibleUnits.size(); ++index) {
            Vehicle other;
            // Each idle phase-7 vehicle whose zone overlaps the unit's box looks around on
            // every such update.
            if ((other = (Vehicle)GameCanvas.visibleUnits.elementAt(index)).phase == 7 && other.isIdleState() && Collision.intersects(this.boxX(), this.boxY(), super.boxWidth, super.boxHeight, other.zoneX(), other.zoneY(), other.zoneWidth, other.zoneHeight)) {
               other.lookAround();
            }
         }
      }

   }

   public final void startAction() {
      // selectedSlot must be 0 or 1. Entry 0 starts the firing sequence (state 2), and entry 1
      // stuns an overlapping vehicle and plays state 7. Both start only from idle.
      switch(actions[this.selectedSlot]) {
         case 0:
            if (super.state == 0) {
               this.setState((byte)2, GameMap.currentTime());
               this.setAnimation((byte)0, aimAnims[this.direction], false);
            }
            break;
         case 1:
            if (super.state == 0) {
               Vehicle target;
               // The target moves to state 11, which findNearestEnemy skips, so a later knife
               // action will not pick it again. The knife animation plays even when there is no
               // target.
               if ((target = this.findNearestEnemy()) != null) {
                  target.setState((byte)11, GameMap.currentTime());
                  target.setAnimation((byte)0, Animations.die[target.direction], false);
               }

               this.setState((byte)7, GameMap.currentTime());
               this.setAnimation((byte)0, knifeAnims[this.direction], false);
            }
      }

   }

   /**
    * The four stop methods are identical: each returns the unit to state 0 only while it is in
    * state 1.
    */
   public final void stopWalking() {
      switch(super.state) {
         case 1:
            this.startIdle();
         default:
      }
   }

   public final void stopRight() {
      switch(super.state) {
         case 1:
            this.startIdle();
         default:
      }
   }

   public final void stopUp() {
      switch(super.state) {
         case 1:
            this.startIdle();
         default:
      }
   }

   public final void stopDown() {
      switch(super.state) {
         case 1:
            this.startIdle();
         default:
      }
   }

   public final void draw(Graphics g, long time, int offsetX, int offsetY, boolean flag) {
      long elapsed = time - super.stateTime;
      // Drawing is clipped to a fixed 128 by 128 area from the origin.
      g.setClip(0, 0, 128, 128);
      // The selected unit gets a marker drawn under it.
      if (GameCanvas.player == this) {
         // Sprite 22 is drawn before the unit's own sprite, so it appears underneath.
         GameCanvas.playerSprites.draw(g, 22, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.flip, true);
      }

      switch(super.drawMode) {
         case 0:
            // Both branches draw the same way; only the non-looping one records the -1 end signal
            // that updateState waits for.
            if (super.looping) {
               super.frameResult = this.sprite.draw(g, super.animation, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.flip, super.looping);
            } else {
               super.frameResult = this.sprite.draw(g, super.animation, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.flip, super.looping);
               if (super.frameResult == -1) {
                  super.animationDone = true;
               }
            }
            break;
         case 1:
            // Mode 1 draws one fixed frame, as used for the dead frame in state 6; mode 2 draws
            // the animation's last frame.
            this.sprite.drawFrame(g, super.animation, this.getX() - offsetX, this.getY() - offsetY, this.flip);
            break;
         case 2:
            this.sprite.drawLastFrame(g, super.animation, this.getX() - offsetX, this.getY() - offsetY, this.flip);
      }

   }

   /**
    * The position is anchored at the bottom centre. With width 15, left is X - 7 and right is X +
    * 7; top is Y - 27 and bottom is Y.
    */
   public final int left() {
      return getLeft();
   }

   public final int right() {
      return getRight();
   }

   public final int top() {
      return getHead();
   }

   public final int bottom() {
      return getFeet();
   }

   public final int getLeft() {
      return this.getX() - (this.getWidth() >> 1);
   }

   public final int getRight() {
      return this.getX() + (this.getWidth() >> 1);
   }

   public final int getHead() {
      return this.getY() - this.getHeight();
   }

   public final int getFeet() {
      return this.getY();
   }

   static {
      idleAnims = new byte[]{0, 1, 2, 2};
      walkAnims = new byte[]{3, 4, 5, 5};
      hitAnims = new byte[]{6, 7, 8, 8};
      aimAnims = new byte[]{10, 11, 12, 12};
      shootAnims = new byte[]{13, 14, 15, 15};
      dieAnims = new byte[]{9, 9, 9, 9};
      deadFrames = new short[]{68, 68, 68, 68};
      knifeAnims = new byte[]{16, 17, 18, 18};

      actions = new byte[]{0, 1};
      pendingMessage = null;
      wantLeft = false;
      wantUp = false;
      wantRight = false;
      wantDown = false;
      hasWant = false;
   }
}
