/*
 * Acts as a map trigger zone. Each frame, updateState checks whether the hero, or the mover the
 * hero rides, stands inside a rectangle offset from the trigger's tile position. On entry, execute
 * runs a kind-specific action, and while state is 1 or 3, tick advances a multi-frame sequence
 * through the step-driven helpers (updateScene, updateCountdown, updateChase, handleHold,
 * updateStage). Kinds cover warps, camera pans, dialogue, checkpoints, pickups, tile swaps, a door
 * animation, scripted battles, a timed catching round and a chase. Results flow through GameCanvas
 * statics and through linked actors, which activateLinked toggles. State 0 means armed, 1 running
 * and 2 inert until reset or toggleActive.
 */
import javax.microedition.lcdui.Image;

/**
 * Most fields are reinterpreted per kind: targetX, targetY, amount and variant act as coordinates,
 * dialogue ids, item counts, durations or flags depending on the kind value.
 */
public final class Crane extends Sprite implements Actionable, AnimTable {
   /**
    * Selects the behaviour branch in execute, tick and render.
    */
   public byte kind;
   /**
    * left, top, right and bottom are inclusive offsets from tileX and tileY forming the trigger
    * rectangle that updateState tests and swapTiles uses to size the swapped block.
    */
   public short left;
   public short top;
   public short right;
   public short bottom;
   /**
    * When oneShot is set, triggered blocks a second execute, and refreshState sends the crane to
    * state 2 instead of re-arming it to 0.
    */
   public boolean oneShot;
   public boolean triggered;
   /**
    * Shared counter: milliseconds for kinds 2, 11 and 13, a plain tick count for kinds 9 and 15, a
    * chase countdown for kind 6, and a route point index for kind 19.
    */
   public int timer;
   public int targetX;
   public int targetY;
   public int amount;
   public int variant;
   public byte initialState;
   public Actor fieldLink;
   /**
    * Sub-state for the step-driven sequences: 100-109 and 210-212 for updateScene, 200-204 for
    * updateCountdown, 220-223 for updateChase, 210-212 for handleHold, 301-302 for updateStage,
    * and 0/1 for the kind 15 door.
    */
   public int step;
   /**
    * Written by applyActive of another crane that links to this one.
    */
   public boolean waiting = false;
   /**
    * Holds the transition target requested by openLetterbox; -1 means none. updateState re-applies
    * it every frame so the letterbox stays open while a scene runs.
    */
   public static int savedLetterbox = -1;
   /**
    * Sprite sheet for the kind 17 round, borrowed from GameCanvas.ingredientSprites in step 201
    * and dropped in step 202.
    */
   public Frame menuAnim;
   /**
    * count is the number of items collected in the kind 17 round; scroll, index and slide drive
    * the strip and falling-item animation drawn by render.
    */
   public int count;
   public int scroll;
   public int index;
   public int slide;
   public int lastTime = 0;
   public int effectFrame = 0;
   /**
    * True from the start of a kind 17 round until it completes in step 202.
    */
   public static boolean countdownActive = false;
   public int hits;
   /**
    * Accumulated battle duration shared by all cranes; folded into statCounters[2] and [3] when a
    * battle ends.
    */
   public static int battleTime;

   public Crane(int startX, int startY, byte type) {
      super(startX, startY, type, 2);
   }

   /**
    * When the hero is inside the rectangle and alive, an armed crane (state 0) fires execute.
    * Outside the rectangle, a running crane is re-armed or retired by refreshState; kinds 13 and
    * 16 keep running after the hero leaves. Kind 4 never ticks because its work is done entirely
    * in execute.
    */
   public final void updateState(int delta) {
      if(savedLetterbox != -1) {
         GameCanvas.transitionTarget = savedLetterbox;
      }

      PlayerCharacter hero = GameCanvas.hero;
      int dx = hero.tileX - this.tileX;
      int dy = hero.tileY - this.tileY;
      boolean alive = hero.hp > 0;
      // Kind 9, and kinds 1 and 11 while riding, measure against the ridden mover, so the mover's
      // position and health decide the trigger. Aliveness also drops if the hero stops riding.
      if(this.kind == 9 || hero.riding && (this.kind == 11 || this.kind == 1)) {
         if(hero.mover.hp <= 0 || !hero.riding) {
            alive = false;
         }

         dx = hero.mover.tileX - this.tileX;
         dy = hero.mover.tileY - this.tileY;
      }

      // Example: with tileX 100, left -6 and right 6, the hero triggers for tileX 94 through 106
      // inclusive.
      boolean inside = this.left <= dx && this.top <= dy && dx <= this.right && dy <= this.bottom;
      if(inside && alive) {
         if(this.state == 0) {
            this.execute();
         }
      } else if(this.state == 1 && this.kind != 13 && this.kind != 16) {
         this.refreshState();
      }

      if((this.state == 1 || this.state == 3) && this.kind != 4) {
         this.tick(delta);
      }

   }

   private void execute() {
      // Every kind except 1, 13, 15 and 5 is marked done (state 2) up front. The cases below may
      // override this with state 1 to keep ticking.
      if(!this.oneShot || !this.triggered) {
         this.triggered = true;
         if(this.kind != 1 && this.kind != 13 && this.kind != 15 && this.kind != 5) {
            this.state = 2;
         }

         PlayerCharacter hero = GameCanvas.hero;
         switch(this.kind) {
         case 0:
            if(this.amount > 0) {
               GameCanvas.startDialogue(this.amount);
            }

            GameCanvas.hero.beginWalkTo(this.targetX, this.targetY);
            this.state = 1;
            this.activateLinked();
            return;
         case 1:
            // Kind 1 with amount 0 and not riding is a warp. With amount 1 while riding it is a
            // finish. Any other combination does nothing and leaves the state at 0.
            if(this.amount != 0 || hero.riding) {
               if(this.amount == 1 && hero.riding) {
                  GameCanvas.transitionTarget = 176;
                  hero.prepareFinish((short)this.targetX, (short)this.targetY, (byte)this.dir);
                  this.state = 2;
                  return;
               }
               break;
            }

            // The warp waits until every linked group 5 actor has reached state 17. Returning
            // early keeps the state at 0, so a later update can call execute again.
            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               int group = link >> 16;
               Actor actor = GameCanvas.actorGroups[group][linkIndex];
               if(group == 5 && actor.state != 17) {
                  return;
               }
            }

            if(this.variant != 2) {
               GameCanvas.transitionTarget = 176;
            }

            this.activateLinked();
            hero.prepareTarget((short)this.targetX, (short)this.targetY, (byte)this.dir);
            if(this.variant == 1) {
               hero.toggleHiddenOnArrive = true;
            } else if(this.variant == 3) {
               hero.hidden = false;
               hero.canHide = false;
            }

            this.state = 2;
            return;
         case 2:
            if(this.targetX > 0 && this.targetY > 0) {
               GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
               GameCanvas.hero.frozen = true;
            }

            this.state = 1;
            this.timer = 0;
            return;
         case 3:
            GameCanvas.setScreen(6);
            return;
         case 4:
            this.activateLinked();
            if(this.targetX == 0) {
               GameCanvas.queueLine(this.targetY, this.amount, (byte)this.variant);
               return;
            }

            if(this.targetX == 1) {
               GameCanvas.startDialogue(this.targetY);
               return;
            }

            if(this.variant == 1) {
               GameCanvas.showLineInPlay(0, 183, (byte)this.targetX);
               return;
            }
            break;
         case 5:
            // Checkpoints must be hit in order: with checkpointIndex 2, only a targetX of 3 saves
            // and advances the index to 3. Linked kind 14 cranes show their line either way, and
            // in world type 4 their own links are switched off again right away.
            if(this.targetX == GameCanvas.hero.checkpointIndex + 1) {
               GameCanvas.saveState();
               ++GameCanvas.hero.checkpointIndex;
               this.targetY = 1;
               this.state = 2;
            }

            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               if(link >> 16 == 2) {
                  Crane crane = (Crane)GameCanvas.actorGroups[2][link & '\uffff'];
                  if(crane.kind == 14) {
                     crane.execute();
                     if(GameCanvas.worldType == 4) {
                        crane.applyActive(false);
                     }
                  }
               }
            }
            break;
         case 6: {
            // Requires at least one link. The first link becomes fieldLink, which updateChase and
            // tick treat as a Bouncer. Step 221 starts the chase in updateChase.
            int link = this.links[0];
            int linkIndex = link & '\uffff';
            this.fieldLink = GameCanvas.actorGroups[link >> 16][linkIndex];
            this.state = 1;
            this.step = 221;
            return;
         }
         case 8:
            hero.resetMotion();
            this.activateLinked();
            GameCanvas.hero.beginLeap(true, this.targetX, this.targetY);
            return;
         case 9:
            if(this.amount != -1) {
               GameCanvas.startDialogue(this.amount);
            }

            GameCanvas.transitionTarget = 176;
            this.state = 1;
            this.timer = 0;
            return;
         case 10:
            // targetX and targetY add to the two item counters and to statCounters[10]. A positive
            // variant heals, capped at 100, so hp 95 with variant 10 ends at 100.
            hero.secondItemCount += this.targetX;
            hero.firstItemCount += this.targetY;
            GameCanvas.statCounters[10] += this.targetX + this.targetY;
            if(this.amount > 0) {
               hero.canHide = true;
            }

            if(this.variant > 0) {
               ++GameCanvas.statCounters[14];
               hero.hp += this.variant;
               if(hero.hp > 100) {
                  hero.hp = 100;
               }
            }

            // One second item is taken back from the count and dropped as a pickup sprite at the
            // trigger position instead.
            if(this.targetX > 0) {
               --hero.secondItemCount;
               Sprite pickup;
               (pickup = new Sprite(this.tileX, this.tileY, 0, 68)).params = GameCanvas.itemTemplates[1];
               pickup.hp = 1;
               GameCanvas.addListener(pickup, 68);
               hero.tryFindItem();
            }

            this.activateLinked();
            return;
         case 11:
            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               int group = link >> 16;
               Actor actor = GameCanvas.actorGroups[group][linkIndex];
               if(group == 5 && actor.state != 17) {
                  this.state = 0;
                  return;
               }
            }

            if(this.targetX == 0 && !GameCanvas.hero.riding || this.targetX == 1 && GameCanvas.hero.riding) {
               this.timer = 0;
               this.state = 1;
            } else {
               this.state = 0;
            }

            this.activateLinked();
            return;
         case 14:
            GameCanvas.showLine(this.targetX, this.targetY, (byte)this.amount, this.variant);
            GameCanvas.setBusy();
            this.activateLinked();
            return;
         case 15:
            this.timer = 0;
            this.state = 1;
            GameCanvas.hero.frozen = true;
            // The door animation is loaded on demand. A load failure is swallowed, leaving an
            // empty Frame, and tick frees the frames again when the animation finishes.
            this.frames = new Frame[1];
            this.frames[0] = new Frame();

            try {
               this.frames[0].loadData(GameCanvas.readResource("/door.mfa"));
               this.frames[0].image = Image.createImage("/door.png");
            } catch (Exception e) {
            }

            System.gc();
            return;
         case 16:
            hero.resetMotion();
            if(this.targetX > 0 && this.targetY > 0) {
               GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
            }

            hero.frozen = true;
            this.state = 1;
            // Steps 100, 201, 211 and 301 select the entry point of the matching step-driven
            // helper that tick calls each frame.
            this.step = 100;
            return;
         case 17:
            countdownActive = true;
            hero.resetMotion();
            this.state = 1;
            this.step = 201;
            return;
         case 18:
            hero.resetMotion();
            this.state = 1;
            this.step = 211;
            return;
         case 19:
            hero.frozen = true;
            this.state = 1;
            this.timer = 0;
            this.step = 301;
            break;
         default:
            break;
         }

      }
   }

   /**
    * Swaps the tile block under the rectangle with the block whose top-left pixel is (targetX,
    * targetY), including each cell's 2-bit flags. Calling it twice restores the map. Sizes round
    * up to whole 12-pixel tiles: left 0 and right 30 give (30 + 11) / 12 = 3 columns.
    */
   private void swapTiles() {
      int cols = (this.right - this.left + 12 - 1) / 12;
      int rows = (this.bottom - this.top + 12 - 1) / 12;
      int src = this.targetY / 12 * GameCanvas.mapWidthTiles + this.targetX / 12;
      int dst = (this.tileY + this.top) / 12 * GameCanvas.mapWidthTiles + (this.tileX + this.left) / 12;
      byte[] tiles = GameCanvas.tileRaw;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            byte swap = tiles[src + col];
            tiles[src + col] = tiles[dst + col];
            tiles[dst + col] = swap;
            int srcCell = src + col;
            int dstCell = dst + col;
            // 2-bit tile flags are packed four to a byte after the tile data
            int flagBase = GameCanvas.tileCount;
            byte srcFlags = (byte)(tiles[GameCanvas.tileCount + (srcCell >> 2)] >> ((srcCell & 3) << 1) & 3);
            int srcMask = 0;
            int dstMask = 0;
            // The masks clear the cell's two flag bits inside its byte. For example, cell 6 lives
            // in byte tileCount + 1 at shift 4, and -49 clears bits 4 and 5. Case 3 uses 63 to
            // clear bits 6 and 7.
            switch(srcCell & 3) {
            case 0:
               srcMask = -4;
               break;
            case 1:
               srcMask = -13;
               break;
            case 2:
               srcMask = -49;
               break;
            case 3:
               srcMask = 63;
               break;
            default:
               break;
            }

            switch(dstCell & 3) {
            case 0:
               dstMask = -4;
               break;
            case 1:
               dstMask = -13;
               break;
            case 2:
               dstMask = -49;
               break;
            case 3:
               dstMask = 63;
               break;
            default:
               break;
            }

            // srcFlags is read before either flag byte is written, so the swap still works when
            // both cells share one flag byte.
            tiles[flagBase + (srcCell >> 2)] = (byte)(tiles[flagBase + (srcCell >> 2)] & srcMask | (tiles[flagBase + (dstCell >> 2)] >> ((dstCell & 3) << 1) & 3) << ((srcCell & 3) << 1));
            tiles[flagBase + (dstCell >> 2)] = (byte)(tiles[flagBase + (dstCell >> 2)] & dstMask | srcFlags << ((dstCell & 3) << 1));
         }

         src += GameCanvas.mapWidthTiles;
         dst += GameCanvas.mapWidthTiles;
      }

      // Re-applying the current scroll redraws the view with the changed tiles.
      GameCanvas.setScroll((short)GameCanvas.camX, (short)GameCanvas.camY);
   }

   public final void tick(int delta) {
      switch(this.kind) {
      case 0:
         if(!GameCanvas.isTalking()) {
            // Kind 0 re-issues the walk every tick once dialogue has ended, so the walk order
            // survives the conversation.
            GameCanvas.hero.beginWalkTo(this.targetX, this.targetY);
            return;
         }
         break;
      case 2:
         if(this.targetX > 0 && this.targetY > 0) {
            GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
            // The target is clamped after the camera request, so the arrival test compares the
            // camera against the clamped corner. Example: with boundRight 500, targetX 400 becomes
            // 368 so that 368 + 132 fits.
            if(this.targetX < GameCanvas.boundLeft) {
               this.targetX = GameCanvas.boundLeft;
            } else if(this.targetX + 132 > GameCanvas.boundRight) {
               this.targetX = GameCanvas.boundRight - 132;
            }

            if(this.targetY < GameCanvas.boundTop) {
               this.targetY = GameCanvas.boundTop;
            } else if(this.targetY + 176 > GameCanvas.boundBottom) {
               this.targetY = GameCanvas.boundBottom - 176;
            }

            if(GameCanvas.camX == this.targetX && GameCanvas.camY == this.targetY) {
               // Once the camera arrives, the optional dialogue starts on the first tick only
               // (timer 0). The pan ends after amount milliseconds and once dialogue has closed.
               if(this.timer == 0 && this.variant > 0) {
                  GameCanvas.startDialogue(this.variant);
               }

               this.timer += delta;
               if(this.timer >= this.amount && !GameCanvas.isTalking()) {
                  this.activateLinked();
                  this.state = 2;
                  GameCanvas.hero.frozen = false;
                  GameCanvas.cameraSnapped = false;
                  GameCanvas.focusPlayer(GameCanvas.hero, false);
                  if(this.oneShot) {
                     GameCanvas.focusPlayer(GameCanvas.hero, true);
                     return;
                  }
               }
            }
         }
         break;
      case 6:
         if(this.targetX == 0) {
            this.updateChase(delta);
            return;
         }

         // Kind 6 with targetX 1 runs without a chase. Each tick raises the linked Bouncer's
         // points[1] by 5, and on the sixth tick the hero is released and the links are activated.
         if(this.targetX == 1) {
            GameCanvas.hero.frozen = true;
            ++this.hits;
            if(this.hits < 6) {
               ((Bouncer)this.fieldLink).points[1] += 5;
               return;
            }

            GameCanvas.hero.frozen = false;
            this.activateLinked();
            this.state = 2;
            return;
         }
         break;
      case 9:
         // The first tick after execute only counts. The second tick dismounts the hero and
         // finishes.
         if(this.timer > 0) {
            GameCanvas.hero.riding = false;
            GameCanvas.hero.stopRiding();
            this.activateLinked();
            this.state = 2;
         } else {
            this.state = 1;
         }

         ++this.timer;
         return;
      case 11:
         this.timer += delta;
         // After targetY milliseconds the crane re-arms and re-tests at once, so a hero still
         // standing inside fires it again. render shows the icon only during that window.
         if(this.timer > this.targetY && delta < this.targetY) {
            this.state = 0;
            this.updateState(delta);
            return;
         }
         break;
      case 13:
         // A kind 13 crane with targetX 0 delegates to the first linked kind 13 crane and ticks it
         // instead of itself.
         if(this.targetX == 0 && this.links != null) {
            for(int i = 0; i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               int group = link >> 16;
               if(group == 2) {
                  Crane crane = (Crane)GameCanvas.actorGroups[group][linkIndex];
                  if(crane.kind == 13) {
                     crane.tick(delta);
                     return;
                  }
               }
            }
         }

         // The tiles are swapped on the first tick and swapped back after 5000 ms. The hero is
         // then checked against the restored layout.
         if(this.timer == 0) {
            this.swapTiles();
            this.state = 1;
         }

         this.timer += delta;
         if(this.timer >= 5000) {
            this.timer = 0;
            this.swapTiles();
            this.state = 0;
            GameCanvas.hero.checkBlocked();
            return;
         }
         break;
      case 15:
         // The animation advances only on even ticks, at half rate. Step 0 plays the opening
         // animation and swaps tiles when done, then step 1 plays animation 1 and ends the
         // sequence.
         if((this.timer & 1) == 0) {
            if(this.step == 0) {
               this.playAnim(0, delta);
            } else {
               this.playAnim(1, delta);
            }
         }

         ++this.timer;
         if(this.isAnimDone()) {
            if(this.step == 0) {
               this.swapTiles();
               this.step = 1;
               this.timer = 0;
               return;
            }

            GameCanvas.hero.frozen = false;
            this.frames = null;
            System.gc();
            this.state = 2;
            return;
         }
         break;
      case 16:
         this.updateScene(delta);
         return;
      case 17:
         this.updateCountdown(delta);
         return;
      case 18:
         this.handleHold(delta);
         return;
      case 19:
         this.updateStage();
         break;
      default:
         break;
      }

   }

   /**
    * Sends a walker along its path from firstWaypoint when it is in state 1. Returns true once it
    * is idle (state 0) or has no path. Reaching the last path point in state 4 marks it idle.
    */
   private static boolean updateWalker(Enemy enemy) {
      if(enemy.state == 1) {
         enemy.state = 2;
         enemy.waypoint = enemy.firstWaypoint;
      }

      if(enemy.state == 0) {
         return true;
      } else if(enemy.path != null) {
         if(enemy.pathIndex == enemy.path.count - 1 && enemy.state == 4) {
            enemy.state = 0;
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Parks the walker 66 pixels left of and 8 below the hero, with the two facing each other. Pans
    * the camera and returns true once camX has reached the target.
    */
   private static boolean placeWalker(Enemy enemy, int delta) {
      enemy.state = 0;
      enemy.tileY = GameCanvas.hero.tileY + 8;
      enemy.tileX = GameCanvas.hero.tileX - 66;
      enemy.dir = 0;
      GameCanvas.hero.dir = 1;
      GameCanvas.hero.holdPose(delta);
      GameCanvas.setCameraTarget(GameCanvas.hero.tileX - 66 + enemy.params[2] - 1, GameCanvas.camY, false);
      if(GameCanvas.camX == GameCanvas.targetX) {
         return true;
      }
      return false;
   }

   /**
    * Mirror of updateWalker: starts a walker in state 0 back along its path. Reaching path index 0
    * in state 4, or having no path, ends it in state 1, which makes it report done.
    */
   private static boolean retreatWalker(Enemy enemy) {
      if(enemy.state == 0) {
         enemy.state = 2;
         enemy.waypoint = enemy.firstWaypoint;
      }

      if(enemy.state == 1) {
         return true;
      } else if(enemy.path != null) {
         if(enemy.pathIndex == 0 && enemy.state == 4) {
            enemy.state = 1;
         }

         return false;
      } else {
         enemy.state = 1;
         return true;
      }
   }

   /**
    * Refocuses the camera on the hero and returns true on arrival, setting the walker to state 1.
    */
   private static boolean returnWalker(Enemy enemy, int delta) {
      GameCanvas.cameraSnapped = false;
      GameCanvas.focusPlayer(GameCanvas.hero, false);
      GameCanvas.hero.dir = 0;
      GameCanvas.hero.holdPose(delta);
      if(GameCanvas.camX == GameCanvas.targetX) {
         enemy.state = 1;
         return true;
      }
      return false;
   }

   private static boolean openLetterbox() {
      savedLetterbox = 44;
      GameCanvas.transitionTarget = 44;
      // Reports open once the offset sits within 10 of the target, from 44 to 54 inclusive.
      if(GameCanvas.transitionOffset >= GameCanvas.transitionTarget && GameCanvas.transitionOffset <= GameCanvas.transitionTarget + 10) {
         return true;
      }
      return false;
   }

   /**
    * Clearing savedLetterbox stops updateState from re-opening the letterbox. Reports closed only
    * when the offset is at 0 or below.
    */
   private static boolean closeLetterbox() {
      GameCanvas.transitionTarget = 0;
      savedLetterbox = -1;
      if(GameCanvas.transitionOffset > 0) {
         return false;
      }
      return true;
   }

   /**
    * Cut-scene script for kind 16. Each call runs one step, and most steps poll dialogue, walkers
    * or the letterbox before advancing. Steps 104 and 212 fall out of the switch into the tail,
    * which reopens the letterbox and continues at step 106 with dialogue amount + 1.
    */
   private void updateScene(int delta) {
      if(this.targetX > 0 && this.targetY > 0) {
         GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
      }

      boolean ready;
      switch(this.step) {
      case 100:
         // Step 100 waits for the letterbox and for every linked ghost-sprite walker to finish
         // walking in. It then opens dialogue amount.
         if(openLetterbox()) {
            ready = true;
            GameCanvas.hero.frozen = true;

            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               int group = link >> 16;
               if(group == 5) {
                  Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
                  if(enemy.frames == GameCanvas.ghostSprites && !updateWalker(enemy)) {
                     ready = false;
                  }
               }
            }

            if(ready) {
               this.step = 101;
               GameCanvas.startDialogue(this.amount);
               return;
            }
         }
         return;
      case 101:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isTalking()) {
            this.step = 102;
            return;
         }
         return;
      case 102:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isTalking()) {
            this.step = 103;
            return;
         }
         return;
      case 103:
         ready = true;
         GameCanvas.hero.frozen = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 1 && !retreatWalker(enemy)) {
                  ready = false;
               }
            }
         }

         // Once the retreating walkers are done, the scene closes the letterbox and enters the
         // battle at step 211.
         if(ready) {
            this.step = 104;
            closeLetterbox();
            GameCanvas.transitionTarget = 176;
            GameCanvas.hero.resetMotion();
            this.step = 211;
            GameCanvas.transitionTarget = 176;
            return;
         }
         return;
      case 104:
         break;
      case 105:
         GameCanvas.hero.frozen = true;
         if(this.targetX > 0 && this.targetY > 0) {
            GameCanvas.setCameraTarget(this.targetX, this.targetY, true);
         }

         if(!GameCanvas.isTalking()) {
            this.step = 106;
            return;
         }
         return;
      case 106:
         ready = true;
         GameCanvas.hero.frozen = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 8 && !placeWalker(enemy, delta)) {
                  ready = false;
               }
            }
         }

         if(ready) {
            this.step = 107;
            // The three dialogues used by the scene are amount, amount + 1 and amount + 2.
            GameCanvas.startDialogue(this.amount + 2);
            return;
         }
         return;
      case 107:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isTalking()) {
            this.step = 108;
            return;
         }
         return;
      case 108:
         ready = true;
         GameCanvas.hero.frozen = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 8 && !returnWalker(enemy, delta)) {
                  ready = false;
               }
            }
         }

         if(ready) {
            this.step = 109;
            return;
         }
         return;
      case 109:
         ready = true;
         GameCanvas.hero.frozen = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 7 && !retreatWalker(enemy)) {
                  ready = false;
               }
            }
         }

         // Finishes only when the params[1] == 7 walkers are back and the letterbox is fully
         // closed, so a false close keeps step 109 running.
         if(ready && closeLetterbox()) {
            this.state = 2;
            GameCanvas.hero.frozen = false;
            GameCanvas.hero.state = 0;
         }
         return;
      case 210:
         if(GameCanvas.hero.partner.hp == 0) {
            this.step = 212;
            GameCanvas.transitionTarget = 176;
            return;
         }
         return;
      case 211:
         // The hero is shifted 30 pixels left for the battle, and posX is kept at tileX << 6. Step
         // 212 shifts 30 back. Step 210 then waits until the partner's hp reaches 0.
         GameCanvas.hero.tileX -= 30;
         battleTime = 0;
         GameCanvas.hero.posX = GameCanvas.hero.tileX << 6;
         // 67108864 equals 4 << 24, the same shape as the modeBits << 24 value that handleHold
         // passes.
         this.startTransition(5, 7, 67108864, 300, 1, true);
         this.step = 210;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               // Only the first walker whose params[1] is 7 is switched on for the battle.
               if(enemy.params[1] == 7) {
                  enemy.state = 1;
                  return;
               }
            }
         }

         return;
      case 212:
         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 7) {
                  enemy.state = 0;
                  break;
               }
            }
         }

         // Clearing group 3 removes the battle companion created by startTransition.
         GameCanvas.actorGroups[3] = new Actor[0];
         GameCanvas.inBattle = false;
         GameCanvas.hero.tileX += 30;
         GameCanvas.hero.posX = GameCanvas.hero.tileX << 6;
         GameCanvas.statCounters[2] += battleTime;
         // The score rewards speed and remaining health. Example: battleTime 60000 and hp 80 give
         // (180 - 60) * 80 = 9600.
         GameCanvas.statCounters[3] += (180 - battleTime / 1000) * GameCanvas.hero.hp;
         battleTime = 0;
         this.step = 104;
         break;
      default:
         return;
      }

      if(openLetterbox()) {
         GameCanvas.inBattle = false;
         if(this.targetX > 0 && this.targetY > 0) {
            GameCanvas.setCameraTarget(this.targetX, this.targetY, true);
         }

         this.step = 106;
         GameCanvas.startDialogue(this.amount + 1);
      }
   }

   /**
    * Timed catching round for kind 17. Step 201 sets it up, 203 shows a second line, 204 starts
    * play, 200 runs each frame, and 202 records the remaining time and finishes.
    */
   private void updateCountdown(int delta) {
      switch(this.step) {
      case 200:
         GameCanvas.setSoftKeys('v', -1);
         this.lastTime -= delta;
         // When the 30000 ms budget runs out, screen 7 is shown, while the round keeps updating
         // this frame.
         if(this.lastTime < 0) {
            GameCanvas.setScreen(7);
         }

         PlayerCharacter.updateGame(delta);
         int result;
         // A reward adds an item and drops its picture from slide 0. A penalty removes one, never
         // below 0.
         if((result = PlayerCharacter.resolveReward()) == 1) {
            GameCanvas.playMusic(3);
            ++this.count;
            this.index = this.count - 1;
            this.slide = 0;
         }

         if(result == -1) {
            --this.count;
            if(this.count < 0) {
               this.count = 0;
            }
         }

         // The dropped item slides 15 pixels per frame until it passes 88, so it reaches the
         // middle after 6 frames. After that, index catches up with count and restarts the effect
         // animation.
         if(this.slide < 88) {
            this.slide += 15;
         } else {
            ++this.index;
            if(this.index > this.count) {
               this.index = this.count;
            } else {
               this.effectFrame = -1;
            }
         }

         // Collecting one item per entry of recipeFrames wins the round.
         if(this.count == Actionable.recipeFrames.length) {
            this.step = 202;
            return;
         }
         break;
      case 201:
         GameCanvas.cameraLocked = true;
         PlayerCharacter.startRound(17);
         this.step = 203;
         if(this.menuAnim == null) {
            this.menuAnim = GameCanvas.ingredientSprites;
         }

         this.scroll = 0;
         this.count = this.index = 0;
         this.slide = 88;
         this.lastTime = 30000;
         GameCanvas.clearKeys();
         GameCanvas.showLine(21, 127, (byte)-1, 65536);
         GameCanvas.setSoftKeys('v', 'u');
         return;
      case 202:
         // statCounters[4] keeps the leftover milliseconds and statCounters[5] the whole seconds,
         // so 7400 stores 7400 and 7.
         GameCanvas.statCounters[4] = this.lastTime;
         GameCanvas.statCounters[5] = this.lastTime / 1000;
         GameCanvas.cameraLocked = false;
         this.menuAnim = null;
         System.gc();
         this.state = 2;
         this.activateLinked();
         countdownActive = false;
         return;
      case 203:
         GameCanvas.showLine(21, 128, (byte)-1, 65536);
         this.step = 204;
         GameCanvas.setSoftKeys('v', 'u');
         return;
      case 204:
         this.step = 200;
         return;
      default:
         break;
      }

   }

   /**
    * Chase for kind 6 with targetX 0. Step 221 arms a 15000 ms timer, step 220 plays, and the
    * round ends at step 222 after 6 hits or at step 223 when time runs out.
    */
   private void updateChase(int delta) {
      switch(this.step) {
      case 220:
         this.timer -= delta;
         if(this.timer <= 0) {
            this.step = 223;
            return;
         }

         PlayerCharacter.updateGame(delta);
         int result;
         // Each hit lowers the Bouncer's points[1] by 4, and each miss raises it by 4. The miss
         // adjustment is skipped when hits is already 0, so the value cannot drift past its start.
         if((result = PlayerCharacter.resolveReward()) == 1) {
            ++this.hits;
            GameCanvas.playMusic(3);
            ((Bouncer)this.fieldLink).points[1] -= 4;
         }

         if(result == -1) {
            --this.hits;
            if(this.hits < 0) {
               this.hits = 0;
            } else {
               ((Bouncer)this.fieldLink).points[1] += 4;
            }

            GameCanvas.vibrate();
         }

         if(this.hits >= 6) {
            this.step = 222;
            return;
         }
         break;
      case 221:
         GameCanvas.chaseMode = true;
         PlayerCharacter.startRound(2);
         this.step = 220;
         this.timer = 15000;
         this.hits = 0;
         GameCanvas.clearKeys();
         return;
      case 222:
         GameCanvas.chaseMode = false;
         System.gc();
         this.state = 2;
         return;
      case 223:
         GameCanvas.chaseMode = false;
         // After a loss, the hero is marked caught and the scene ends only once every linked
         // params[1] == 1 walker has finished walking.
         GameCanvas.hero.caught = true;
         boolean ready = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.params[1] == 1 && !updateWalker(enemy)) {
                  ready = false;
               }
            }
         }

         if(ready) {
            this.state = 2;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Starts a battle. It switches to screen 2, picks the rule set from difficulty 1 to 4
    * (defaulting to easy), restores the hero to 100 hp and makes a fresh Companion the only member
    * of actor group 3 and the hero's partner.
    */
   private static void startTransition(int frameSet, int templateId, int mode, int duration, int difficulty, boolean moveCamera) {
      GameCanvas.inBattle = true;
      GameCanvas.setScreen(2);
      switch(difficulty) {
      case 1:
         GameCanvas.currentRules = GameCanvas.difficultyEasy;
         break;
      case 2:
         GameCanvas.currentRules = GameCanvas.difficultyNormal;
         break;
      case 3:
         GameCanvas.currentRules = GameCanvas.difficultyHard;
         break;
      case 4:
         GameCanvas.currentRules = GameCanvas.difficultyExpert;
         break;
      default:
         GameCanvas.currentRules = GameCanvas.difficultyEasy;
         break;
      }

      GameCanvas.hero.dir = 0;
      GameCanvas.hero.hp = 100;
      Companion companion;
      (companion = new Companion(GameCanvas.hero.tileX + 132 - 50, GameCanvas.hero.tileY, 1)).spawnX = (short)companion.tileX;
      companion.spawnY = (short)companion.tileY;
      companion.params = GameCanvas.getAnimTemplate(3, templateId);
      companion.frames = GameCanvas.spritesForState(frameSet, templateId);
      companion.links = null;
      GameCanvas.actorGroups[3] = new Actor[1];
      GameCanvas.actorGroups[3][0] = companion;
      companion.reset();
      companion.hp = 100;
      companion.variant = mode;
      GameCanvas.hero.partner = companion;
      GameCanvas.hero.frozen = false;
      GameCanvas.pendingDialog = true;
      if(moveCamera) {
         // Centres between hero and companion: hero 200 and companion 282 give (200 + 282 - 132)
         // >> 1 = 175 for camX, and companion.tileY - 100 for camY.
         GameCanvas.setCameraTarget(GameCanvas.hero.tileX + companion.tileX - 132 >> 1, companion.tileY - 88 - 12, true);
      }

   }

   /**
    * Battle for kind 18. Step 211 starts it using amount as the duration and variant as the
    * difficulty. Step 210 accumulates battleTime until the partner falls, then step 212 scores,
    * removes the companion and activates the links.
    */
   private void handleHold(long elapsed) {
      switch(this.step) {
      case 210:
         if(GameCanvas.hero.partner.hp <= 0) {
            this.step = 212;
            return;
         }

         battleTime += elapsed;
         return;
      case 211:
         int modeBits = 0;
         // targetX picks both the companion template and the mode bits: 5 maps to 1, 6 to 3, 15 to
         // 2, and anything else to 0, shifted into bits 24 and up.
         switch(this.targetX) {
         case 5:
            modeBits = 1;
            break;
         case 6:
            modeBits = 3;
            break;
         case 15:
            modeBits = 2;
            break;
         default:
            break;
         }

         this.startTransition(5, this.targetX, modeBits << 24, this.amount, this.variant, false);
         battleTime = 0;
         this.step = 210;
         return;
      case 212:
         this.state = 2;
         GameCanvas.statCounters[2] += battleTime;
         GameCanvas.statCounters[3] += (180 - battleTime / 1000) * GameCanvas.hero.hp;
         battleTime = 0;
         GameCanvas.actorGroups[3] = new Actor[0];
         GameCanvas.inBattle = false;
         this.activateLinked();
         break;
      default:
         break;
      }

   }

   private void refreshState() {
      if(this.oneShot) {
         this.state = 2;
      } else {
         this.state = 0;
      }

   }

   public final void reset() {
      // A saved initial state of 1 is mapped to armed, so a reset crane never resumes mid-sequence
      // without a new trigger.
      this.state = this.initialState;
      if(this.state == 1) {
         this.state = 0;
      }

      this.triggered = false;
      this.timer = 0;
   }

   public final void render() {
      // Draws only while running, except that kinds 10 and 13 also draw while armed.
      if(this.state == 1 || this.state == 0 && (this.kind == 10 || this.kind == 13)) {
         GameCanvas.screenGraphics.setClip(0, 0, 132, 176);
         switch(this.kind) {
         case 6:
            if(this.targetX == 0 && this.step != 223) {
               // Kind 6 draws nothing itself during the chase and only publishes the remaining
               // time to PlayerCharacter.timeLeft.
               PlayerCharacter.timeLeft = this.timer;
               return;
            }
            break;
         case 10:
            if(this.state == 0) {
               // An armed pickup shows sprite frame 8 when it carries second items, otherwise the
               // owl animation when it heals.
               if(this.targetX > 0) {
                  GameCanvas.spriteSheet.drawFrame(8, GameCanvas.screenGraphics, this.tileX - GameCanvas.scrollX, this.tileY - GameCanvas.scrollY, 0);
                  return;
               }

               if(this.variant > 0) {
                  GameCanvas.owlSprite.drawAnimation(4, -1, GameCanvas.screenGraphics, this.tileX - GameCanvas.scrollX, this.tileY - GameCanvas.scrollY);
               }
            }
            break;
         case 15:
            GameCanvas.screenGraphics.setClip(0, 0, 132, 176);
            this.frames[0].drawAnimation(this.currentAnim, this.animFrame, GameCanvas.screenGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
            // falls through to draw the kind 11 icon as well
         case 11:
            if(this.timer < this.targetY) {
               GameCanvas.spriteSheet.drawAnimation(1 + this.dir, -1, GameCanvas.screenGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
               return;
            }
            break;
         case 13: {
            Actor hero = GameCanvas.hero;
            int dx = hero.tileX - this.tileX;
            int dy = hero.tileY - this.tileY;
            // The kind 13 icon shows only while the hero stands inside the rectangle of a crane
            // that delegates to linked cranes.
            if(this.left <= dx && this.top <= dy && dx <= this.right && dy <= this.bottom && this.targetX == 0 && this.links != null) {
               GameCanvas.spriteSheet.drawAnimation(4, -1, GameCanvas.screenGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
               return;
            }
            break;
         }
         case 17:
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 152, 132, 14);
            // The item strip eases 5 pixels per frame toward -count * 19, sliding one 19-pixel
            // slot left per collected item. Only items from index count onward are drawn.
            if(this.scroll > -this.count * 19) {
               this.scroll -= 5;
            }

            if(this.scroll < -this.count * 19) {
               this.scroll += 5;
            }

            this.menuAnim.drawFrame(11, GameCanvas.screenGraphics, 66, 88);
            this.menuAnim.drawAnimation(0, this.effectFrame, GameCanvas.screenGraphics, 66, 88);
            if(this.menuAnim.isFinished(0)) {
               this.effectFrame = 0;
            }

            if(this.slide < 88) {
               this.menuAnim.drawFrame(Actionable.recipeFrames[this.index], GameCanvas.screenGraphics, 66, this.slide);
            }

            for(int i = this.count; i < Actionable.recipeFrames.length; ++i) {
               this.menuAnim.drawFrame(Actionable.recipeFrames[i], GameCanvas.screenGraphics, this.scroll + i * 19 + 12, 161);
            }

            GameCanvas.screenGraphics.setColor(13535793);
            GameCanvas.screenGraphics.drawRect(0, 151, 131, 14);
            // The timer is shown as whole seconds with a 00: prefix and zero padding, so 7400 ms
            // reads 00:07.
            int seconds = this.lastTime / 1000;
            String text = GameCanvas.getString(83) + "00:" + (seconds < 10?"0":"") + seconds;
            GameCanvas.font.drawText(text, GameCanvas.screenGraphics, 1, 1, 20);
            return;
         default:
            break;
         }

      }
   }

   private void activateLinked() {
      this.applyActive(true);
   }

   // each link holds the actor group in its high 16 bits and the index in its low 16 bits
   private void applyActive(boolean active) {
      for(int i = 0; this.links != null && i < this.links.length; ++i) {
         int link = this.links[i];
         int linkIndex = link & '\uffff';
         int group = link >> 16;
         if(group == 2) {
            ((Crane)GameCanvas.actorGroups[group][linkIndex]).waiting = active;
         } else if(group == 5) {
            Enemy enemy;
            if((enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex]).state != 17) {
               if(enemy.state != 1) {
                  enemy.state = 1;
               } else {
                  enemy.state = 0;
                  if(enemy.alerted) {
                     GameCanvas.transitionTarget = 176;
                  }
               }
            }
         }
      }

   }

   /**
    * Leaving state 2 re-arms the crane. Any other state retires it and releases a hero the crane
    * may have frozen.
    */
   public final void toggleActive() {
      if(this.state == 2) {
         this.state = 0;
      } else {
         this.state = 2;
         GameCanvas.hero.frozen = false;
      }
   }

   public final void refreshTiles() {
      // Re-applies the swap of a running kind 13 crane. Because a second swap undoes the first,
      // this must run only on tiles that do not already hold it.
      if(this.kind == 13 && this.state == 1) {
         this.swapTiles();
      }
   }

   /**
    * Camera tour for kind 19. Step 301 pans the camera to each point of the last linked Route,
    * using timer as the point index. Step 302 returns the camera to the hero, unfreezes the hero,
    * sets linked group 5 actors to state 2 and finishes.
    */
   private void updateStage() {
      switch(this.step) {
      case 301: {
         Route route = null;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            if(link >> 16 == 4) {
               route = (Route)GameCanvas.actorGroups[4][linkIndex];
            }
         }

         if(route != null && this.timer != route.count) {
            // Subtracting 66 and 88 centres the point in the 132 by 176 clip that render uses. The
            // index advances only once the camera has arrived.
            GameCanvas.setCameraTarget(route.points[this.timer].x - 66, route.points[this.timer].y - 88, false);
            if(GameCanvas.camX == GameCanvas.targetX && GameCanvas.camY == GameCanvas.targetY) {
               ++this.timer;
               return;
            }
            break;
         }

         this.step = 302;
         return;
      }
      case 302:
         GameCanvas.cameraSnapped = false;
         GameCanvas.focusPlayer(GameCanvas.hero, false);
         if(GameCanvas.camX == GameCanvas.targetX && GameCanvas.camY == GameCanvas.targetY) {
            GameCanvas.hero.frozen = false;

            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               if(link >> 16 == 5) {
                  GameCanvas.actorGroups[5][linkIndex].state = 2;
               }
            }

            this.state = 2;
         }
         break;
      default:
         break;
      }

   }
}
