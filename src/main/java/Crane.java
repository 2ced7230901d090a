import javax.microedition.lcdui.Image;

public final class Crane extends Sprite implements Actionable, AnimTable {
   public byte kind;
   public short left;
   public short top;
   public short right;
   public short bottom;
   public boolean oneShot;
   public boolean triggered;
   public int timer;
   public int targetX;
   public int targetY;
   public int amount;
   public int variant;
   public byte initialState;
   public Actor fieldLink;
   public int step;
   public boolean waiting = false;
   public static int savedSpeed = -1;
   public Frame menuAnim;
   public int count;
   public int scroll;
   public int index;
   public int slide;
   public int lastTime = 0;
   public int effectFrame = 0;
   public static boolean countdownActive = false;
   public int hits;
   public static int battleTime;

   public Crane(int startX, int startY, byte type) {
      super(startX, startY, type, 2);
   }

   public final void onTick(int delta) {
      if(savedSpeed != -1) {
         GameCanvas.maxSpeed = savedSpeed;
      }

      PlayerCharacter hero = GameCanvas.hero;
      int dx = hero.posX - this.posX;
      int dy = hero.posY - this.posY;
      boolean alive = hero.health > 0;
      if(this.kind == 9 || hero.riding && (this.kind == 11 || this.kind == 1)) {
         if(hero.mount.health <= 0 || !hero.riding) {
            alive = false;
         }

         dx = hero.mount.posX - this.posX;
         dy = hero.mount.posY - this.posY;
      }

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
      if(!this.oneShot || !this.triggered) {
         this.triggered = true;
         if(this.kind != 1 && this.kind != 13 && this.kind != 15 && this.kind != 5) {
            this.state = 2;
         }

         PlayerCharacter hero = GameCanvas.hero;
         switch(this.kind) {
         case 0:
            if(this.amount > 0) {
               GameCanvas.vibrate2(this.amount);
            }

            GameCanvas.hero.beginWalkTo(this.targetX, this.targetY);
            this.state = 1;
            this.activateLinked();
            return;
         case 1:
            if(this.amount != 0 || hero.riding) {
               if(this.amount == 1 && hero.riding) {
                  GameCanvas.maxSpeed = 176;
                  hero.prepareFinish((short)this.targetX, (short)this.targetY, (byte)this.size);
                  this.state = 2;
                  return;
               }
               break;
            }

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
               GameCanvas.maxSpeed = 176;
            }

            this.activateLinked();
            hero.prepareTarget((short)this.targetX, (short)this.targetY, (byte)this.size);
            if(this.variant == 1) {
               hero.exitUnlocked = true;
            } else if(this.variant == 3) {
               hero.carryingItem = false;
               hero.hasItem = false;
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
               GameCanvas.queueAttack(this.targetY, this.amount, (int)((byte)this.variant));
               return;
            }

            if(this.targetX == 1) {
               GameCanvas.vibrate2(this.targetY);
               return;
            }

            if(this.variant == 1) {
               GameCanvas.startSpellAttack(0, 183, (byte)this.targetX);
               return;
            }
            break;
         case 5:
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
            int link = this.links[0];
            int linkIndex = link & '\uffff';
            this.fieldLink = GameCanvas.actorGroups[link >> 16][linkIndex];
            this.state = 1;
            this.step = 221;
            return;
         }
         case 8:
            hero.stopMoving();
            this.activateLinked();
            GameCanvas.hero.beginLeap(true, this.targetX, this.targetY);
            return;
         case 9:
            if(this.amount != -1) {
               GameCanvas.vibrate2(this.amount);
            }

            GameCanvas.maxSpeed = 176;
            this.state = 1;
            this.timer = 0;
            return;
         case 10:
            hero.itemCount += this.targetX;
            hero.bonusCount += this.targetY;
            if(this.amount > 0) {
               hero.hasItem = true;
            }

            if(this.variant > 0) {
               ++GameCanvas.statCounters[14];
               hero.health += this.variant;
               if(hero.health > 100) {
                  hero.health = 100;
               }
            }

            if(this.targetX > 0) {
               --hero.itemCount;
               Sprite pickup;
               (pickup = new Sprite(this.posX, this.posY, 0, 68)).template = GameCanvas.itemTemplates[1];
               pickup.health = 1;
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
            GameCanvas.startAttack(this.targetX, this.targetY, this.amount, this.variant);
            GameCanvas.hold();
            this.activateLinked();
            return;
         case 15:
            this.timer = 0;
            this.state = 1;
            GameCanvas.hero.frozen = true;
            this.frames = new Frame[1];
            this.frames[0] = new Frame();

            try {
               this.frames[0].load(GameCanvas.readResource("/door.mfa"));
               this.frames[0].image = Image.createImage("/door.png");
            } catch (Exception e) {
            }

            System.gc();
            return;
         case 16:
            hero.stopMoving();
            if(this.targetX > 0 && this.targetY > 0) {
               GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
            }

            hero.frozen = true;
            this.state = 1;
            this.step = 100;
            return;
         case 17:
            countdownActive = true;
            hero.stopMoving();
            this.state = 1;
            this.step = 201;
            return;
         case 18:
            hero.stopMoving();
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

   private void swapTiles() {
      int cols = (this.right - this.left + 12 - 1) / 12;
      int rows = (this.bottom - this.top + 12 - 1) / 12;
      int src = this.targetY / 12 * GameCanvas.mapWidthTiles + this.targetX / 12;
      int dst = (this.posY + this.top) / 12 * GameCanvas.mapWidthTiles + (this.posX + this.left) / 12;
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

            tiles[flagBase + (srcCell >> 2)] = (byte)(tiles[flagBase + (srcCell >> 2)] & srcMask | (tiles[flagBase + (dstCell >> 2)] >> ((dstCell & 3) << 1) & 3) << ((srcCell & 3) << 1));
            tiles[flagBase + (dstCell >> 2)] = (byte)(tiles[flagBase + (dstCell >> 2)] & dstMask | srcFlags << ((dstCell & 3) << 1));
         }

         src += GameCanvas.mapWidthTiles;
         dst += GameCanvas.mapWidthTiles;
      }

      GameCanvas.setScroll((short)GameCanvas.camX, (short)GameCanvas.camY);
   }

   public final void tick(int delta) {
      switch(this.kind) {
      case 0:
         if(!GameCanvas.isAttacking()) {
            GameCanvas.hero.beginWalkTo(this.targetX, this.targetY);
            return;
         }
         break;
      case 2:
         if(this.targetX > 0 && this.targetY > 0) {
            GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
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
               if(this.timer == 0 && this.variant > 0) {
                  GameCanvas.vibrate2(this.variant);
               }

               this.timer += delta;
               if(this.timer >= this.amount && !GameCanvas.isAttacking()) {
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

         if(this.targetX == 1) {
            GameCanvas.hero.frozen = true;
            ++this.hits;
            if(this.hits < 6) {
               ((Bouncer)this.fieldLink).coords[1] += 5;
               return;
            }

            GameCanvas.hero.frozen = false;
            this.activateLinked();
            this.state = 2;
            return;
         }
         break;
      case 9:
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
         if(this.timer > this.targetY && delta < this.targetY) {
            this.state = 0;
            this.onTick(delta);
            return;
         }
         break;
      case 13:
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
         if((this.timer & 1) == 0) {
            if(this.step == 0) {
               this.animate(0, delta);
            } else {
               this.animate(1, delta);
            }
         }

         ++this.timer;
         if(this.isAnimationDone()) {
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
         this.handleHold((long)delta);
         return;
      case 19:
         this.updateStage();
         break;
      default:
         break;
      }

   }

   private static boolean updateWalker(Enemy enemy) {
      if(enemy.state == 1) {
         enemy.state = 2;
         enemy.waypoint = enemy.firstWaypoint;
      }

      if(enemy.state == 0) {
         return true;
      } else if(enemy.path != null) {
         if(enemy.pathIndex == enemy.path.pointCount - 1 && enemy.state == 4) {
            enemy.state = 0;
         }

         return false;
      } else {
         return true;
      }
   }

   private static boolean placeWalker(Enemy enemy, int delta) {
      enemy.state = 0;
      enemy.posY = GameCanvas.hero.posY + 8;
      enemy.posX = GameCanvas.hero.posX - 66;
      enemy.size = 0;
      GameCanvas.hero.size = 1;
      GameCanvas.hero.updateIdleTick(delta);
      GameCanvas.setCameraTarget(GameCanvas.hero.posX - 66 + enemy.template[2] - 1, GameCanvas.camY, false);
      if(GameCanvas.camX == GameCanvas.camTargetX) {
         return true;
      }
      return false;
   }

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

   private static boolean returnWalker(Enemy enemy, int delta) {
      GameCanvas.cameraSnapped = false;
      GameCanvas.focusPlayer(GameCanvas.hero, false);
      GameCanvas.hero.size = 0;
      GameCanvas.hero.updateIdleTick(delta);
      if(GameCanvas.camX == GameCanvas.camTargetX) {
         enemy.state = 1;
         return true;
      }
      return false;
   }

   private static boolean isCursorInRange() {
      savedSpeed = 44;
      GameCanvas.maxSpeed = 44;
      if(GameCanvas.currentSpeed >= GameCanvas.maxSpeed && GameCanvas.currentSpeed <= GameCanvas.maxSpeed + 10) {
         return true;
      }
      return false;
   }

   private static boolean clearCursor() {
      GameCanvas.maxSpeed = 0;
      savedSpeed = -1;
      if(GameCanvas.currentSpeed > 0) {
         return false;
      }
      return true;
   }

   private void updateScene(int delta) {
      if(this.targetX > 0 && this.targetY > 0) {
         GameCanvas.setCameraTarget(this.targetX, this.targetY, false);
      }

      boolean ready;
      switch(this.step) {
      case 100:
         if(isCursorInRange()) {
            ready = true;
            GameCanvas.hero.frozen = true;

            for(int i = 0; this.links != null && i < this.links.length; ++i) {
               int link = this.links[i];
               int linkIndex = link & '\uffff';
               int group = link >> 16;
               if(group == 5) {
                  Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
                  if(enemy.frames == GameCanvas.activeFrames && !updateWalker(enemy)) {
                     ready = false;
                  }
               }
            }

            if(ready) {
               this.step = 101;
               GameCanvas.vibrate2(this.amount);
               return;
            }
         }
         return;
      case 101:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isAttacking()) {
            this.step = 102;
            return;
         }
         return;
      case 102:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isAttacking()) {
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
               if(enemy.template[1] == 1 && !retreatWalker(enemy)) {
                  ready = false;
               }
            }
         }

         if(ready) {
            this.step = 104;
            clearCursor();
            GameCanvas.maxSpeed = 176;
            GameCanvas.hero.stopMoving();
            this.step = 211;
            GameCanvas.maxSpeed = 176;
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

         if(!GameCanvas.isAttacking()) {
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
               if(enemy.template[1] == 8 && !placeWalker(enemy, delta)) {
                  ready = false;
               }
            }
         }

         if(ready) {
            this.step = 107;
            GameCanvas.vibrate2(this.amount + 2);
            return;
         }
         return;
      case 107:
         GameCanvas.hero.frozen = true;
         if(!GameCanvas.isAttacking()) {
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
               if(enemy.template[1] == 8 && !returnWalker(enemy, delta)) {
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
               if(enemy.template[1] == 7 && !retreatWalker(enemy)) {
                  ready = false;
               }
            }
         }

         if(ready && clearCursor()) {
            this.state = 2;
            GameCanvas.hero.frozen = false;
            GameCanvas.hero.state = 0;
         }
         return;
      case 210:
         if(GameCanvas.hero.companion.health == 0) {
            this.step = 212;
            GameCanvas.maxSpeed = 176;
            return;
         }
         return;
      case 211:
         GameCanvas.hero.posX -= 30;
         battleTime = 0;
         GameCanvas.hero.fixedX = GameCanvas.hero.posX << 6;
         this.startTransition(5, 7, 67108864, 300, 1, true);
         this.step = 210;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.template[1] == 7) {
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
               if(enemy.template[1] == 7) {
                  enemy.state = 0;
                  break;
               }
            }
         }

         GameCanvas.actorGroups[3] = new Actor[0];
         GameCanvas.inBattle = false;
         GameCanvas.hero.posX += 30;
         GameCanvas.hero.fixedX = GameCanvas.hero.posX << 6;
         GameCanvas.statCounters[2] += battleTime;
         GameCanvas.statCounters[3] += (180 - battleTime / 1000) * GameCanvas.hero.health;
         battleTime = 0;
         this.step = 104;
         break;
      default:
         return;
      }

      if(isCursorInRange()) {
         GameCanvas.inBattle = false;
         if(this.targetX > 0 && this.targetY > 0) {
            GameCanvas.setCameraTarget(this.targetX, this.targetY, true);
         }

         this.step = 106;
         GameCanvas.vibrate2(this.amount + 1);
      }
   }

   private void updateCountdown(int delta) {
      switch(this.step) {
      case 200:
         GameCanvas.setSoftKeys('v', -1);
         this.lastTime -= delta;
         if(this.lastTime < 0) {
            GameCanvas.setScreen(7);
         }

         PlayerCharacter.updateGame(delta);
         int result;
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

         if(this.count == Actionable.recipeFrames.length) {
            this.step = 202;
            return;
         }
         break;
      case 201:
         GameCanvas.cameraLocked = true;
         PlayerCharacter.setInputMode(17);
         this.step = 203;
         if(this.menuAnim == null) {
            this.menuAnim = GameCanvas.ingredientSprites;
         }

         this.scroll = 0;
         this.count = this.index = 0;
         this.slide = 88;
         this.lastTime = 30000;
         GameCanvas.clearKeys();
         GameCanvas.startEffect(352321536, 127, (byte)-1, 65536);
         GameCanvas.setSoftKeys('v', 'u');
         return;
      case 202:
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
         GameCanvas.startEffect(352321536, 128, (byte)-1, 65536);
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
         if((result = PlayerCharacter.resolveReward()) == 1) {
            ++this.hits;
            GameCanvas.playMusic(3);
            ((Bouncer)this.fieldLink).coords[1] -= 4;
         }

         if(result == -1) {
            --this.hits;
            if(this.hits < 0) {
               this.hits = 0;
            } else {
               ((Bouncer)this.fieldLink).coords[1] += 4;
            }

            GameCanvas.vibrateIfEnabled();
         }

         if(this.hits >= 6) {
            this.step = 222;
            return;
         }
         break;
      case 221:
         GameCanvas.chaseMode = true;
         PlayerCharacter.setInputMode(2);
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
         GameCanvas.hero.caught = true;
         boolean ready = true;

         for(int i = 0; this.links != null && i < this.links.length; ++i) {
            int link = this.links[i];
            int linkIndex = link & '\uffff';
            int group = link >> 16;
            if(group == 5) {
               Enemy enemy = (Enemy)GameCanvas.actorGroups[group][linkIndex];
               if(enemy.template[1] == 1 && !updateWalker(enemy)) {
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
         GameCanvas.currentRules = GameCanvas.difficultyNightmare;
         break;
      default:
         GameCanvas.currentRules = GameCanvas.difficultyEasy;
         break;
      }

      GameCanvas.hero.size = 0;
      GameCanvas.hero.health = 100;
      Companion companion;
      (companion = new Companion(GameCanvas.hero.posX + 132 - 50, GameCanvas.hero.posY, 1)).homeX = (short)companion.posX;
      companion.homeY = (short)companion.posY;
      companion.template = GameCanvas.getAnimTemplate(3, templateId);
      companion.frames = GameCanvas.spritesForState(frameSet, templateId);
      companion.links = null;
      GameCanvas.actorGroups[3] = new Actor[1];
      GameCanvas.actorGroups[3][0] = companion;
      companion.reset();
      companion.health = 100;
      companion.mode = mode;
      GameCanvas.hero.companion = companion;
      GameCanvas.hero.frozen = false;
      GameCanvas.pendingDialog = true;
      if(moveCamera) {
         GameCanvas.setCameraTarget(GameCanvas.hero.posX + companion.posX - 132 >> 1, companion.posY - 88 - 12, true);
      }

   }

   private void handleHold(long elapsed) {
      switch(this.step) {
      case 210:
         if(GameCanvas.hero.companion.health <= 0) {
            this.step = 212;
            return;
         }

         battleTime = (int)((long)battleTime + elapsed);
         return;
      case 211:
         int modeBits = 0;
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
         GameCanvas.statCounters[3] += (180 - battleTime / 1000) * GameCanvas.hero.health;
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
      this.state = this.initialState;
      if(this.state == 1) {
         this.state = 0;
      }

      this.timer = 0;
   }

   public final void paint() {
      if(this.state == 1 || this.state == 0 && (this.kind == 10 || this.kind == 13)) {
         GameCanvas.frameGraphics.setClip(0, 0, 132, 176);
         switch(this.kind) {
         case 6:
            if(this.targetX == 0 && this.step != 223) {
               PlayerCharacter.timeLeft = this.timer;
               return;
            }
            break;
         case 10:
            if(this.state == 0) {
               if(this.targetX > 0) {
                  GameCanvas.spriteSheet.drawFrameAnchored(8, GameCanvas.frameGraphics, this.posX - GameCanvas.scrollX, this.posY - GameCanvas.scrollY, 0);
                  return;
               }

               if(this.variant > 0) {
                  GameCanvas.owlSprite.drawAnimation(4, -1, GameCanvas.frameGraphics, this.posX - GameCanvas.scrollX, this.posY - GameCanvas.scrollY);
               }
            }
            break;
         case 15:
            GameCanvas.frameGraphics.setClip(0, 0, 132, 176);
            this.frames[0].drawAnimation(this.animIndex, this.animFrame, GameCanvas.frameGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
            // falls through to draw the kind 11 icon as well
         case 11:
            if(this.timer < this.targetY) {
               GameCanvas.spriteSheet.drawAnimation(1 + this.size, -1, GameCanvas.frameGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
               return;
            }
            break;
         case 13: {
            Actor hero = GameCanvas.hero;
            int dx = hero.posX - this.posX;
            int dy = hero.posY - this.posY;
            if(this.left <= dx && this.top <= dy && dx <= this.right && dy <= this.bottom && this.targetX == 0 && this.links != null) {
               GameCanvas.spriteSheet.drawAnimation(4, -1, GameCanvas.frameGraphics, this.amount - GameCanvas.scrollX, this.variant - GameCanvas.scrollY);
               return;
            }
            break;
         }
         case 17:
            GameCanvas.frameGraphics.setColor(0);
            GameCanvas.frameGraphics.fillRect(0, 152, 132, 14);
            if(this.scroll > -this.count * 19) {
               this.scroll -= 5;
            }

            if(this.scroll < -this.count * 19) {
               this.scroll += 5;
            }

            this.menuAnim.drawFrame(11, GameCanvas.frameGraphics, 66, 88);
            this.menuAnim.drawAnimation(0, this.effectFrame, GameCanvas.frameGraphics, 66, 88);
            if(this.menuAnim.isFinished(0)) {
               this.effectFrame = 0;
            }

            if(this.slide < 88) {
               this.menuAnim.drawFrame(Actionable.recipeFrames[this.index], GameCanvas.frameGraphics, 66, this.slide);
            }

            for(int i = this.count; i < Actionable.recipeFrames.length; ++i) {
               this.menuAnim.drawFrame(Actionable.recipeFrames[i], GameCanvas.frameGraphics, this.scroll + i * 19 + 12, 161);
            }

            GameCanvas.frameGraphics.setColor(13535793);
            GameCanvas.frameGraphics.drawRect(0, 151, 131, 14);
            int seconds = this.lastTime / 1000;
            String text = GameCanvas.getString(83) + "00:" + (seconds < 10?"0":"") + seconds;
            GameCanvas.fontSprite.drawString(text, GameCanvas.frameGraphics, 1, 1, 20);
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
                     GameCanvas.maxSpeed = 176;
                  }
               }
            }
         }
      }

   }

   public final void toggleActive() {
      if(this.state == 2) {
         this.state = 0;
      } else {
         this.state = 2;
         GameCanvas.hero.frozen = false;
      }
   }

   public final void refreshTiles() {
      if(this.kind == 13 && this.state == 1) {
         this.swapTiles();
      }
   }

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

         if(route != null && this.timer != route.pointCount) {
            GameCanvas.setCameraTarget(route.points[this.timer].x - 66, route.points[this.timer].y - 88, false);
            if(GameCanvas.camX == GameCanvas.camTargetX && GameCanvas.camX == GameCanvas.camTargetX) {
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
         if(GameCanvas.camX == GameCanvas.camTargetX && GameCanvas.camX == GameCanvas.camTargetX) {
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
