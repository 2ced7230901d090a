/*
 * Drives the player sprite through a numeric state machine and hosts a shared aiming mini-game
 * kept in static fields. updateState runs one handler per frame for the current state. Most
 * handlers play an animation, read keys through GameCanvas and write the next state. Positions are
 * kept both as tileX/tileY and as posX/posY, which carry six fractional bits (value << 6). The
 * static aim point first glides toward a start node, then loops along a Catmull-Rom path read from
 * GameCanvas.binSprites; chooseBestDirection locks it onto one of four bubbles and resolveReward
 * scores confirm presses, which feed updateChallenge, updateTimer and updateBounce, while
 * drawAimHud renders the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCharacter extends Sprite implements Actionable {

    /**
     * Apart from reset, only findNearestTarget writes this, and only for worldType 5 or 6; every
     * call first clears it, so in other worlds it stays null and idle never starts an attack from
     * it.
     */
    public Enemy attackTarget;
    /**
     * Milliseconds spent working a box in state 23; zeroed on entry and compared with params[7].
     */
    public int workTimer;
    public Mover mover;
    public Companion partner;
    public Sprite target;
    /**
     * Hit total that updateChallenge needs before turning on the partner; beginRandomAction sets
     * it to 8.
     */
    public int hitsNeeded;
    /**
     * In battle a negative value makes updateAttack wait, counting up one step per 60 ms until it
     * reaches zero; outside battle it grows by one each frame up to 12.
     */
    public int chargeCount;
    public long elapsedTime;
    public Bouncer controller;
    public Sprite pendingTarget;
    /**
     * Kind of item put down from the pile: 67 or 68, the same codes used as listener keys and,
     * minus 67, as an index into GameCanvas.itemTemplates. reset sets 68, and findNearestTarget
     * may switch it by enemy type.
     */
    public byte itemKind;
    public byte initialSecondItemCount;
    public byte initialFirstItemCount;
    public int secondItemCount;
    public int firstItemCount;
    public int targetIndex;
    public boolean hidden;
    public boolean toggleHiddenOnArrive = false;
    /**
     * Lagging copy of hitsLanded for display; updateChallenge raises it by one every 300 ms and
     * drops it at once after a miss.
     */
    public int shownHits;
    public int hitTimer;
    /**
     * While this or caught is set, updateState runs no handler and only clears keys.
     */
    public boolean frozen;
    public boolean caught = false;
    /**
     * When set, the mask 2 cannot end a ride in updateSteer.
     */
    public boolean forcedHold;
    public boolean canHide = false;
    public short targetX;
    public short targetY;
    public byte targetDir;
    public byte checkpointIndex;
    public int startPosX;
    public int startPosY;
    public int destPosX;
    public int destPosY;
    public boolean riding;
    public boolean invulnerable = false;
    public int walkSpeed;
    public int velocityX;
    public int velocityY;
    public int throwOffsetX;
    public int throwOffsetY;
    public int moveButton;
    public int walkDX;
    public int walkDY;
    public byte attackKind;
    public int frameTimer;
    /**
     * Fixed-point position with six fractional bits, 64 units per pixel, so posX 6400 matches
     * tileX 100.
     */
    public int posX;
    public int posY;
    public int stepDX;
    public int stepDY;
    public int hitsLanded;
    public boolean blocked;
    public boolean visible = true;
    /**
     * Set by every walking frame and consumed by the next idle frame, which then skips updating
     * GameCanvas.cameraMode once.
     */
    public static boolean justWalked;
    public static int timeLeft = 0;
    public int currentPath;
    /**
     * Set true before each handler; updateChallenge clears it on a scored or missed press so
     * updateGame is skipped for that frame.
     */
    public boolean actionPending;
    /**
     * 1 after a hit, -1 after a miss while a turn was pending, 0 once updateGame starts with no
     * lock; updateChallenge fires the partner's pass reaction only while it is 0.
     */
    public static int comboState;
    /**
     * Aim point in fixed point; the spline and moveTowardStart leave it at node coordinates times
     * 32, so pathX ends up half the node value.
     */
    public static int targetFixedX;
    public static int targetFixedY;
    /**
     * Aim point in whole units relative to the HUD centre, derived from targetFixedX/Y on each
     * update; initRound starts it at 66 and half the view height.
     */
    public static int pathX;
    public static int pathY;
    public static int pathSet;
    /**
     * Current path node, or -1 while the aim is still gliding toward startNode.
     */
    public static int pathIndex;
    /**
     * Direction the aim is locked on: 1 left, 2 right, 3 up, 4 down, 0 none.
     */
    public static int lockDirection;
    public static int prevLockDirection;
    /**
     * True when the aim has entered a new locked direction that has not been scored yet; a confirm
     * press only counts as a hit while it is set.
     */
    public static boolean turnFlag;
    public static int pathProgress;
    public static int lastRewardKind;
    /**
     * Milliseconds since the last scored or missed press, capped at 500; below 500 the HUD shows
     * the result and the burst arrays are kept.
     */
    public static int idleTimer;
    public static boolean lastRewardHit;
    public static int rewardScore;
    /**
     * Score from the last scoreDirection call made by chooseBestDirection: 2 close, 1 near, -1 too
     * far.
     */
    public static int directionScore;
    public static int pathStep;
    public static int startNode;
    public static int pathSpeed;
    /**
     * Path index whose spline coefficients are currently stored; -1 forces a recompute.
     */
    public static int cachedPathIndex;
    public static int rewardTimer;
    /**
     * Alternates between 0 and 64 on each updateGame call, so mote particles sink one pixel every
     * second frame.
     */
    public static int wobble;
    /**
     * Particle pool shared by two kinds: slots 0-9 are slow motes from spawnParticle, slots 10-34
     * are bursts from spawnBurst; a slot is free when its life is not positive. Positions and
     * velocities are fixed point.
     */
    public static int[] particleX = new int[35];
    public static int[] particleY = new int[35];
    public static int[] particleVX = new int[35];
    public static int[] particleVY = new int[35];
    public static int[] particleLife = new int[35];

    /**
     * Cubic coefficients for the current path segment, each scaled by 32 so updateSpline can
     * evaluate the polynomial in integers.
     */
    public static int splineAX;
    public static int splineBX;
    public static int splineCX;
    public static int splineDX;
    public static int splineAY;
    public static int splineBY;
    public static int splineCY;
    public static int splineDY;

    public static Image circleImage = null;
    public static Image circleIconImage = null;

    /**
     * Ring of the last eight aim positions, written at trailIndex and drifted by updateTrail.
     */
    public static int[] trailX;
    public static int[] trailY;
    /**
     * Hit burst points; resolveReward allocates them on a hit and updateTrail sets them to null
     * again once idleTimer reaches 500.
     */
    public static int[] burstX;
    public static int[] burstY;
    public static int[] burstVX;
    public static int[] burstVY;

    public static int trailIndex;


    /**
     * Stores the spawn point and direction for reset to restore, and converts the start position
     * to fixed point; the mover is created here and is only reset afterwards, never replaced in
     * this class.
     */
    public PlayerCharacter(int x, int y, byte dir) {
        super(x, y, dir, 0);
        this.posX = x << 6;
        this.posY = y << 6;
        this.spawnX = (short) x;
        this.spawnY = (short) y;
        this.spawnDir = dir;
        this.initialSecondItemCount = 0;
        this.mover = new Mover();
        this.controller = null;
        this.checkpointIndex = -1;
        this.riding = false;
    }


    /**
     * Per-frame entry: dispatches on state, and a state with no case (for example 2 or 6-13) runs
     * nothing. The aim game then advances in battle while the challenge runs or the partner is in
     * state 1, or in the bounce state 29; the check reads state after the handler, so a transition
     * made this frame already counts.
     */
    public final void updateState(int elapsed) {
        if (!this.frozen && !this.caught) {
            this.actionPending = true;
            switch (this.state) {
                case 0:
                    this.updateIdle(elapsed);
                    break;
                case 1:
                    this.updateWalk(elapsed);
                    break;
                case 3:
                    this.updateAttack(elapsed);
                    break;
                case 4:
                    this.updateRecover(elapsed);
                    break;
                case 5:
                    this.updateWindUp(elapsed);
                    break;
                case 14:
                    this.updateIntro(elapsed);
                    break;
                case 15:
                    this.holdPose(elapsed);
                    break;
                case 16:
                    this.updateChallenge(elapsed);
                    break;
                case 17:
                    this.updateDefeat(elapsed);
                    break;
                case 18:
                    this.updateSearch(elapsed);
                    break;
                case 19:
                    this.updateTimer(elapsed);
                    break;
                case 20:
                    this.updateSeek(elapsed);
                    break;
                case 21:
                    this.updateFinish(elapsed);
                    break;
                case 22:
                    this.updateEnterBox(elapsed);
                    break;
                case 23:
                    this.updateUseBox(elapsed);
                    break;
                case 24:
                    this.updateLeap(elapsed);
                    break;
                case 25:
                    this.endMove();
                    break;
                case 26:
                    this.updateSteer(elapsed);
                    break;
                case 27:
                    this.putDownItem(elapsed);
                    break;
                case 28:
                    this.drop(elapsed);
                    break;
                case 29:
                    this.updateBounce(elapsed);
                    break;
                case 30:
                    this.arriveAtTarget(elapsed);
                    break;
                case 31:
                    this.updateWalkTo(elapsed);
                    break;
                case 32:
                    this.placeMover();
            }
            // && binds tighter than ||, so state 29 runs updateGame even outside battle; in battle
            // with any other state, partner must be set because its state is read.
            if (GameCanvas.inBattle && this.actionPending && (state == 16 || partner.state == 1) || state == 29) {
                updateGame(elapsed);
            }
            return;
        }
        // Frozen or caught: input is discarded so keys pressed meanwhile do not act later.
        GameCanvas.clearKeys();
    }

    /**
     * Restores spawn values, item counts, hp from params[0] and the idle animation, then activates
     * at most one box: the first kind-14 Crane in group 2 whose rectangle contains the spawn tile.
     * Every entry of actorGroups[2] is cast to Crane.
     */
    public final void reset() {
        this.currentPath = -1;
        this.animIndex = 0;
        this.dir = this.spawnDir;
        this.secondItemCount = this.initialSecondItemCount;
        this.firstItemCount = this.initialFirstItemCount;
        this.pendingTarget = null;
        this.hp = this.params[0];
        this.velocityX = 0;
        this.velocityY = 0;
        this.hidden = false;
        this.attackTarget = null;
        this.showIcon = false;
        this.workTimer = 0;
        this.targetIndex = -1;
        this.forcedHold = false;
        this.frozen = false;
        this.state = 0;
        this.attackKind = 0;
        this.target = null;
        this.itemKind = (byte) 68;
        this.mover.reset();
        this.tileX = this.spawnX;
        this.tileY = this.spawnY;
        this.posX = this.tileX << 6;
        this.posY = this.tileY << 6;
        this.setAnim(this.params[8] + this.animOffset());
        this.active = true;
        this.caught = false;
        // A spawn direction of 100 means start hidden, facing direction 2.
        if (this.dir == 100) {
            this.hidden = true;
            this.dir = (byte) 2;
        }

        // Box bounds are offsets from the box position and inclusive on all sides; the method
        // returns after the first match.
        for (int i = 0; i < GameCanvas.actorGroups[2].length; ++i) {
            Crane box;
            if ((box = (Crane) GameCanvas.actorGroups[2][i]).kind == 14
                    && box.left + box.tileX <= this.tileX
                    && box.top + box.tileY <= this.tileY
                    && this.tileX <= box.right + box.tileX
                    && this.tileY <= box.bottom + box.tileY) {
                // activate the box without triggering its links
                int[] links = box.links;
                box.links = null;
                box.updateState(100);
                box.links = links;
                return;
            }
        }

    }

    private void startWalk(int button, int dx, int dy) {
        this.moveButton = button;
        this.walkDX = dx;
        this.walkDY = dy;
        this.state = 1;
    }

    private void beginJump(boolean hold) {
        beginLeap(hold, 0, 0);
    }

    /**
     * Switches to riding: the mover is disabled, riding set and the mover started at (x, y);
     * updateLeap then advances it until it reports done, after which updateSteer takes input. hold
     * blocks leaving the ride with the mask 2.
     */
    public final void beginLeap(boolean hold, int x, int y) {
        this.mover.enabled = false;
        this.riding = true;
        this.state = 24;
        this.mover.start(x, y);
        this.forcedHold = hold;
    }

    /**
     * Schedules a teleport that arriveAtTarget applies on the next update.
     */
    public final void prepareTarget(short tx, short ty, byte dir) {
        this.targetX = tx;
        this.targetY = ty;
        this.targetDir = dir;
        this.state = 30;
    }

    /**
     * Schedules placing the mover at the target; placeMover applies it on the next update and
     * starts steering.
     */
    public final void prepareFinish(short tx, short ty, byte dir) {
        this.targetX = tx;
        this.targetY = ty;
        this.targetDir = dir;
        this.state = 32;
    }

    /**
     * Snaps to the stored target, faces targetDir and returns to idle through resetMotion; a
     * pending toggleHiddenOnArrive flips hidden once and clears itself.
     */
    private void arriveAtTarget(int elapsed) {
        this.tileX = this.targetX;
        this.tileY = this.targetY;
        this.posX = this.tileX << 6;
        this.posY = this.tileY << 6;
        this.dir = this.targetDir;
        this.resetMotion();
        GameCanvas.focusOn(this, true);
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
        if (this.toggleHiddenOnArrive) {
            this.hidden = !this.hidden;
            this.toggleHiddenOnArrive = false;
        }

        this.checkBlocked();
    }

    /**
     * The mover gets both tile and fixed values so its own updates start from the exact target;
     * state 26 then hands input to updateSteer, and animateIfNeeded keeps updating the mover in
     * both 32 and 26.
     */
    private void placeMover() {
        this.mover.tileX = this.targetX;
        this.mover.tileY = this.targetY;
        this.mover.fixedX = this.mover.tileX << 6;
        this.mover.fixedY = this.mover.tileY << 6;
        this.mover.heading = this.targetDir;
        GameCanvas.focusOn(this, true);
        this.state = 26;
    }

    // idle: handle action keys, then start walking or attacking
    private void updateIdle(int elapsed) {
        // Idle frame. In worldType 6 with a gargoyle target the camera stays on that target and no
        // input is read. Otherwise the action mask 16416 tries, in order, hiding, entering a box,
        // picking up an item and putting one down; the mask 2 may jump; walk keys start state 1;
        // and with no key a found attackTarget starts the wind-up in state 5.
        if (this.target != null && this.target.frames == GameCanvas.gargoyleSprites
                && GameCanvas.worldType == 6) {
            GameCanvas.focusOn(this.target, false);
        } else {
            // 384 fixed units; updateWalk halves it, so a walk frame asks resolveCollision for 3
            // pixels.
            this.walkSpeed = 384;
            this.velocityX = 0;
            this.velocityY = 0;
            if (justWalked) {
                justWalked = false;
            } else {
                GameCanvas.cameraMode = this.dir;
            }

            this.playAnim(this.params[8] + this.animOffset(), elapsed);
            // Actions are only possible below worldType 5 with neither camera lock nor chase mode
            // on; findNearestTarget here also updates target and itemKind.
            if (GameCanvas.worldType < 5 && !GameCanvas.cameraLocked && !GameCanvas.chaseMode) {
                this.findNearestTarget();
                // Each try returns as soon as one succeeds, with keys cleared so the same press
                // cannot also trigger a later step.
                if (GameCanvas.isKeyHeld(16416)) {
                    if (this.canHide) {
                        this.hidden = !this.hidden;
                        GameCanvas.clearKeys();
                        return;
                    }

                    if (this.tryEnterBox()) {
                        GameCanvas.clearKeys();
                        return;
                    }

                    if (this.tryFindItem()) {
                        GameCanvas.clearKeys();
                        return;
                    }

                    if (this.tryGrabItemFromPile()) {
                        GameCanvas.clearKeys();
                        return;
                    }
                }

                // key 1: jump
                if (GameCanvas.isKeyHeld(2)) {
                    // The frame ends here whether or not a jump starts: jumps need jumpsLeft above
                    // zero and worldType 4, or worldType 1 while riding.
                    GameCanvas.releaseKey(2);
                    if (this.mover.jumpsLeft > 0
                            && (GameCanvas.worldType == 4 || GameCanvas.worldType == 1 && this.riding)) {
                        this.beginJump(false);
                    }
                    return;
                }
            }

            // Two masks per direction, checked left, right, up, down, so the first held mask in
            // that order wins.
            if (!GameCanvas.cameraLocked && !GameCanvas.chaseMode) {
                if (GameCanvas.isKeyHeld(4096)) {
                    this.startWalk(4096, -this.walkSpeed, 0);
                } else if (GameCanvas.isKeyHeld(16)) {
                    this.startWalk(16, -this.walkSpeed, 0);
                } else if (GameCanvas.isKeyHeld(8192)) {
                    this.startWalk(8192, this.walkSpeed, 0);
                } else if (GameCanvas.isKeyHeld(64)) {
                    this.startWalk(64, this.walkSpeed, 0);
                } else if (GameCanvas.isKeyHeld(1024)) {
                    this.startWalk(1024, 0, -this.walkSpeed);
                } else if (GameCanvas.isKeyHeld(4)) {
                    this.startWalk(4, 0, -this.walkSpeed);
                } else if (GameCanvas.isKeyHeld(2048)) {
                    this.startWalk(2048, 0, this.walkSpeed);
                } else {
                    if (GameCanvas.isKeyHeld(256)) {
                        this.startWalk(256, 0, this.walkSpeed);
                        return;
                    }

                    // Attack lookup only happens here for worldType 5 or more; for lower worlds
                    // the earlier call has already left attackTarget null.
                    if (GameCanvas.worldType >= 5) {
                        this.findNearestTarget();
                    }

                    if (this.attackTarget != null) {
                        this.target = this.attackTarget;
                        this.state = 5;
                        return;
                    }

                }
            }
        }
    }

    /**
     * Walks while moveButton stays held; releasing it or a fully blocked step returns to idle with
     * zero velocity.
     */
    private void updateWalk(int elapsed) {
        justWalked = true;
        if (!GameCanvas.isKeyHeld(this.moveButton)) {
            this.state = 0;
            this.velocityX = 0;
            this.velocityY = 0;
        } else {
            if (this.walkDX != 0) {
                this.velocityX = this.walkDX;
            }

            if (this.walkDY != 0) {
                this.walkSpeed = Math.abs(this.walkDY);
                this.velocityY = this.walkDY;
            }

            // The halving applies to the value freshly copied from walkDX, so with walkDX -384
            // velocityX is -192, which tryStep turns into -3 pixels.
            this.velocityX >>= 1;
            this.velocityY >>= 1;
            if (!this.tryStep(this.velocityX, this.velocityY,
                    this.walkSpeed, elapsed)) {
                // A blocked step shows the idle animation for the direction tryStep just chose.
                this.playAnim(this.params[8] + this.dir,
                        elapsed);
                this.velocityX = 0;
                this.velocityY = 0;
                this.state = 0;
            } else {
                this.checkBlocked();
            }
        }
    }

    /**
     * Raises showIcon when GameCanvas.findFreeTile returns anything for the collision box, passed
     * as its left/top corner plus width and height from params[2..5].
     */
    public final void checkBlocked() {
        if (GameCanvas.findFreeTile(
                this.tileX + this.params[2],
                this.tileY + this.params[3],
                this.params[4] - this.params[2],
                this.params[5] - this.params[3],
                2) != null) {
            this.showIcon = true;
        } else {
            this.showIcon = false;
        }
    }

    /**
     * Asks GameCanvas.resolveCollision for the allowed move in whole pixels, converts it back to
     * fixed point and faces that way even when the move is zero. Returns false, leaving position
     * unchanged, when nothing can move or GameCanvas.emptyDialog returns non-null.
     */
    private boolean tryStep(int dx, int dy, int speed, int elapsed) {
        Point step = GameCanvas.resolveCollision(this.posX >> 6,
                this.posY >> 6, this.params[2],
                this.params[3], this.params[4],
                this.params[5], dx >> 6,
                dy >> 6);
        this.stepDX = step.x << 6;
        this.stepDY = step.y << 6;
        this.dir = this.directionTo(this.stepDX, this.stepDY);
        if (this.stepDX == 0 && this.stepDY == 0) {
            return false;
        }

        // Adding 32, half of 64, rounds to the nearest pixel: posX 6430 plus a step of -192 gives
        // 6270 >> 6 = 97.
        short newTileX = (short) (this.posX + this.stepDX + 32 >> 6);
        short newTileY = (short) (this.posY + this.stepDY + 32 >> 6);
        if (GameCanvas.emptyDialog() != null) {
            return false;
        }

        this.playAnim(this.params[9] + this.dir, elapsed);
        this.posX += this.stepDX;
        this.posY += this.stepDY;
        this.tileX = newTileX;
        this.tileY = newTileY;
        return true;
    }

    /**
     * Near means less than 128 apart on x and less than 160 on y; isOnScreen is a separate camera
     * test.
     */
    private boolean isNear(Sprite other) {
        if (Math.abs(other.tileX - this.tileX) < 128 && Math.abs(other.tileY - this.tileY) < 160) {
            return true;
        }
        return false;
    }

    /**
     * Hud.intersects receives the camera rectangle as corner coordinates, the same form getBounds
     * builds.
     */
    private static boolean isOnScreen(Sprite other) {
        return other.getBounds().intersects(GameCanvas.camX, GameCanvas.camY,
                GameCanvas.camX + GameCanvas.viewWidth, GameCanvas.camY + GameCanvas.viewHeight);
    }

    /**
     * Attack hold: continues in battle, while the mask 15360 is not held, or against a kind-5
     * target of type 11; otherwise idle. When the wait ends it moves to recovery in state 4 and
     * throws, except for kind 3, already thrown at wind-up, and kind-5 targets at zero hp.
     */
    private void updateAttack(int elapsed) {
        if (GameCanvas.inBattle || !GameCanvas.isKeyHeld(15360) || this.target != null
                && this.target.kind == 5
                && this.target.params[1] == 11) {
            this.dir = this.directionTo(this.target.tileX - this.tileX,
                    this.target.tileY - this.tileY);
            this.playAnim(this.params[10] + this.animOffset(),
                    elapsed, false);
            if (GameCanvas.inBattle) {
                // In battle a negative chargeCount delays the throw: from -3 it takes about 180 ms
                // to reach zero, and the following frame throws.
                if (this.chargeCount < 0) {
                    this.frameTimer += elapsed;
                    if (this.frameTimer >= 60) {
                        ++this.chargeCount;
                        this.frameTimer -= 60;
                    }

                    return;
                }
            } else {
                // Outside battle the wait is attackDelays[attackKind][0] milliseconds, ending on
                // the first frame that exceeds it.
                this.frameTimer += elapsed;
                if (this.chargeCount < 12) {
                    ++this.chargeCount;
                }

                if (this.frameTimer <= Actionable.attackDelays[this.attackKind][0]) {
                    return;
                }
            }

            this.state = 4;
            this.frameTimer = 0;
            if (this.attackKind != 3 && this.target != null
                    && (this.target.kind != 5
                    || this.target.hp > 0)) {
                this.throwItem(elapsed);
            }

        } else {
            this.state = 0;
        }
    }

    /**
     * Chooses by squared distance, starting from 28900 so only candidates closer than 170 units
     * qualify. Worlds 0-4 set target and maybe itemKind; worlds 5-6 set attackTarget and
     * attackKind; other worlds only clear attackTarget.
     */
    private void findNearestTarget() {
        int count = GameCanvas.visibleCount;
        Actor[] actors = GameCanvas.visibleActors;
        this.attackTarget = null;
        int best = 28900;
        switch (GameCanvas.worldType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.target = null;

                for (int i = 0; i < count; ++i) {
                    if (actors[i].kind == 5) {
                        Enemy enemy;
                        if ((enemy = (Enemy) actors[i]).state
                                != 1 && this.isNear(enemy)) {
                            int distance;
                            if ((distance = (enemy.tileX - this.tileX)
                                    * (enemy.tileX - this.tileX)
                                    + (enemy.tileY - this.tileY)
                                    * (enemy.tileY - this.tileY)) < best) {
                                this.target = enemy;
                                best = distance;
                            }
                        }
                    }
                }

                // The enemy's type decides what the pile gives: types 0 and 8 give 67, type 1
                // gives 68, other types keep the current kind. Enemies in states 7-9 or off screen
                // leave it unchanged.
                if (this.target != null
                        && this.target.state != 7
                        && this.target.state != 8
                        && this.target.state != 9
                        && isOnScreen(this.target)) {
                    switch (this.target.params[1]) {
                        case 0:
                        case 8:
                            this.itemKind = (byte) 67;
                            break;
                        case 1:
                            this.itemKind = (byte) 68;
                    }
                }

                return;
            case 5:
            case 6:
                // Candidates must be active, alive, targetable, of type 2, 3, 4, 12 or 21, and
                // outside states 0, 1, 16, 21, 22 and 23.
                for (int i = 0; i < count; ++i) {
                    if (actors[i].kind == 5
                            && actors[i].active) {
                        Enemy enemy;
                        if ((enemy = (Enemy) actors[i]).hp > 0
                                && enemy.state != 16
                                && enemy.state != 21
                                && enemy.state != 22
                                && enemy.state != 23
                                && enemy.state != 1
                                && enemy.state != 0
                                && (enemy.params[1] == 2
                                || enemy.params[1] == 3
                                || enemy.params[1] == 4
                                || enemy.params[1]
                                == 12
                                || enemy.params[1]
                                == 21
                        )
                                && enemy.targetable) {
                            int dx = enemy.tileX - this.tileX;
                            int dy = enemy.tileY - this.tileY;
                            int distance;
                            if ((distance = dx * dx + dy * dy)
                                    < best) {
                                // Nothing is picked while GameCanvas.canVibrate() is false. A
                                // first candidate in state 18, 19 or 20 is taken without lowering
                                // best, so any later one under the old best replaces it; once a
                                // pick exists, state-20 enemies are skipped and 18 or 19 compete
                                // normally.
                                if (GameCanvas.canVibrate()) {
                                    if (enemy.state != 19
                                            && enemy.state != 18
                                            && enemy.state != 20
                                            || this.attackTarget != null) {
                                        if (enemy.state != 20) {
                                            this.attackTarget = enemy;
                                            best = distance;
                                        }
                                    } else {
                                        this.attackTarget = enemy;
                                    }
                                }

                                // attackKind is recomputed for every closer candidate, even when
                                // canVibrate blocked the pick.
                                this.attackKind = this.chooseAttackKind();
                            }
                        }
                    }
                }
        }

    }

    /**
     * Invulnerable ignores the hit. Outside battle in worlds below 5 any hit is fatal: hp drops to
     * 0 and statCounters[8] counts it. In battle the damage is added to statCounters[1] and the
     * state becomes 21 if it was 18, otherwise 17, unless already in one of those two.
     */
    public final void takeDamage(int amount) {
        if (!this.invulnerable) {
            this.hp -= amount;
            if (GameCanvas.worldType < 5
                    && !GameCanvas.inBattle) {
                this.hp = 0;
                ++GameCanvas.statCounters[8];
            }

            if (this.hp <= 0) {
                this.hp = 0;
            }

            if (this.state != 21
                    && this.state != 17) {
                if (GameCanvas.inBattle) {
                    GameCanvas.statCounters[1] += amount;
                    if (this.state == 18) {
                        this.state = 21;
                    } else {
                        this.state = 17;
                    }
                }

            }
        }
    }

    /**
     * worldType 6 only: hands the current Enemy target to the first available type-11 enemy in
     * group 5 that is in state 0 or 2, which then carries it; the player retargets the carrier and
     * the carried enemy returns to state 0. Reaching an available one in state 1 ends the search
     * with no change.
     */
    private void grabBuddy() {
        if (!((Enemy) this.target).grabbed && GameCanvas.worldType == 6) {
            Actor[] group = GameCanvas.actorGroups[5];
            for (int i = 0; i < group.length; ++i) {
                Enemy enemy;
                if ((enemy = (Enemy) group[i]).params[1] == 11 && enemy.isAvailable()) {
                    switch (enemy.state) {
                        case 0:
                        case 2:
                            enemy.carried = this.target;
                            this.target.state = 0;
                            this.target = enemy;
                            return;
                        case 1:
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Launches projectiles of the current attackKind from throw offsets chosen by facing; when
     * createActor(64) returns null that projectile is simply not launched.
     */
    private void throwItem(int elapsed) {
        byte kind = this.attackKind;
        this.setThrowOffset();
        switch (kind) {
            case 3: {
                // three projectiles dropped from above the target
                Effect first;
                if ((first = (Effect) GameCanvas.createActor(64)) != null) {
                    first.launch(this.target.tileX, this.target.tileY - GameCanvas.viewHeight, this.target, kind, -1, -1);
                }
                Effect second;
                if ((second = (Effect) GameCanvas.createActor(64)) != null) {
                    // The other two start 3 units to either side and 30 and 50 units higher than
                    // the first.
                    second.launch(this.target.tileX - 3, this.target.tileY - GameCanvas.viewHeight - 30, this.target, kind, -1, -1);
                }
                Effect third;
                if ((third = (Effect) GameCanvas.createActor(64)) != null) {
                    third.launch(this.target.tileX + 3, this.target.tileY - GameCanvas.viewHeight - 50, this.target, kind, -1, -1);
                    return;
                }
                break;
            }
            default: {
                Effect projectile;
                if ((projectile = (Effect) GameCanvas.createActor(64)) != null) {
                    // With a partner, the target is treated as a Companion: its position is
                    // shifted by its offset only for the launch call and then restored, the launch
                    // leaves out throwOffsetY, and the player holds the pose in state 15.
                    if (this.partner != null) {
                        this.target.tileX += ((Companion) this.target).offsetX;
                        this.target.tileY += ((Companion) this.target).offsetY;
                        projectile.launch(this.tileX + this.throwOffsetX, this.tileY, this.target, this.attackKind, -1, -1);
                        this.target.tileX -= ((Companion) this.target).offsetX;
                        this.target.tileY -= ((Companion) this.target).offsetY;
                        this.playAnim(this.params[10] + this.animOffset(), elapsed, false);
                        this.state = 15;
                        return;
                    }
                    projectile.launch(this.tileX + this.throwOffsetX, this.tileY + this.throwOffsetY, this.target, kind, -1, -1);
                }
                break;
            }
        }
    }

    // attack in progress
    private void updateRecover(int elapsed) {
        // Keeps facing the target for 128 ms after the throw, then returns to idle; holding the
        // mask 15360 outside battle cuts it short.
        if (GameCanvas.inBattle || !GameCanvas.isKeyHeld(15360)) {
            this.dir = this.directionTo(this.target.tileX - this.tileX,
                    this.target.tileY - this.tileY);
            this.playAnim(this.params[10] + this.animOffset(), elapsed, false);
            this.frameTimer += elapsed;
            if (this.frameTimer > 128) {
                this.state = 0;
            }

        } else {
            this.state = 0;
        }
    }

    // wind-up on enemy
    private void updateWindUp(int elapsed) {
        // Faces the target until the wind-up animation ends, then enters state 3 with a fresh
        // attackKind; kind 3 throws at once with chargeCount 0, which is why updateAttack skips
        // its own throw for it. Type-21 targets first go through grabBuddy, which may swap the
        // target.
        if (GameCanvas.inBattle || !GameCanvas.isKeyHeld(15360)) {
            this.dir = this.directionTo(this.target.tileX - this.tileX,
                    this.target.tileY - this.tileY);
            this.playAnim(this.params[10] + this.animOffset(), elapsed, false);
            if (this.isAnimDone()) {
                if (this.target.params[1] == 21) {
                    this.grabBuddy();
                }

                this.state = 3;
                this.frameTimer = 0;
                this.attackKind = this.chooseAttackKind();
                if (this.attackKind == 3) {
                    this.chargeCount = 0;
                    this.throwItem(elapsed);
                }

            }
        } else {
            this.state = 0;
        }
    }

    /**
     * Draws the current animation frame at its camera-relative spot, offset down by params[3],
     * plus icon frame 19 above it when showIcon is set; nothing is drawn while hidden.
     */
    public final void draw() {
        if (!this.hidden) {
            Graphics g = GameCanvas.screenGraphics;
            short top = this.params[3];
            // Resets the clip to the full 132 by 176 area so an earlier clip cannot cut the
            // sprite.
            g.setClip(0, 0, 132, 176);

            try {
                this.frames[this.animIndex].drawAnimation(this.currentAnim, this.animFrame, g, this.tileX - GameCanvas.camX, this.tileY + top - GameCanvas.camY);
                if (this.showIcon) {
                    GameCanvas.spriteSheet.drawFrame(19, g, this.tileX - GameCanvas.camX - 2, this.tileY + top - GameCanvas.camY - 25);
                }

            } catch (Exception e) {
                // An exception from a bad frame is printed and swallowed so the rest of the frame
                // still renders.
                e.printStackTrace();
            }
        }
    }

    public final void render() {
        this.mover.render();
    }

    /**
     * The mover only needs per-frame updates in the riding states 24, 25, 26 and 32.
     */
    public final void animateIfNeeded() {
        if (this.state == 24
                || this.state == 26
                || this.state == 25
                || this.state == 32) {
            this.mover.update();
        }

    }


    /**
     * Picks the attack by the attackTarget's type and level. For types 2, 3, 4 and 21: level 0
     * gives 2; level 1 splits randomRoll so above 640 gives 1, 321-640 gives 3, lower gives 5;
     * higher levels give 1 above 512, else 3. Example: level 1 with roll 500 gives 3.
     */
    private byte chooseAttackKind() {
        if (this.attackTarget != null) {
            switch (this.attackTarget.params[1]) {
                case 2:
                case 3:
                case 4:
                case 21:
                    if (this.attackTarget.level == 0) {
                        return (byte) 2;
                    }
                    if (this.attackTarget.level == 1) {
                        if (GameCanvas.randomRoll > 320) {
                            if (GameCanvas.randomRoll > 640) {
                                return (byte) 1;
                            }
                            return (byte) 3;
                        }
                        return (byte) 5;
                    }
                    if (this.attackTarget.level > 1) {
                        if (GameCanvas.randomRoll > 512) {
                            return (byte) 1;
                        }
                        return (byte) 3;
                    }
                    break;
                default:
            }
        }


        // Without a matching attackTarget the partner battle uses the rules table entry for
        // targetIndex; otherwise the current kind is kept.
        return this.partner != null ?
                (byte) GameCanvas.currentRules.attackKinds[this.targetIndex] : this.attackKind;
    }

    /**
     * In battle the HUD depends on state: full aim HUD for 16, result bubble for 19, and for 20
     * only while a result is fresh. Outside battle chase mode adds the remaining seconds, and both
     * chase mode and camera lock draw the aim HUD.
     */
    public final void drawAimHud() {
        if (GameCanvas.inBattle) {
            if (this.state == 16) {
                drawHud();
            } else if (this.state == 19) {
                drawRewardBubble();
            } else if (this.state == 20
                    && idleTimer < 500) {
                drawRewardBubble();
            }
        } else {
            if (GameCanvas.chaseMode) {
                // timeLeft is in milliseconds; integer division shows whole seconds, so 4999 shows
                // 4.
                GameCanvas.drawShadowText("" + timeLeft / 1000, 0, 13535793);
                drawHud();
            }

            if (GameCanvas.cameraLocked) {
                drawHud();
            }

        }
    }


    // Seek the nearest reachable kind-66 object and pick the direction to it.
    private boolean seekBonus(int elapsed) {
        // Picks, by squared distance, the nearest emitter registered under 66 that accepts this
        // player. On success it enters state 19 with a cleared timer and result display, sets
        // turnFlag so the next press can score, and locks the direction toward the emitter's
        // anchor.
        Emitter nearest = null;
        int minDistance = 999999;

        Vector vec;
        if ((vec = (Vector) GameCanvas.eventListeners
                .get(new Integer(66))) != null) {

            for (int i = 0; i < vec.size(); ++i) {
                Emitter candidate;
                if ((candidate = (Emitter) vec
                        .elementAt(i)).accepts(this)) {
                    int distance;
                    if ((distance = (tileX - candidate.tileX)
                            * (tileX - candidate.tileX)
                            + (tileY - candidate.tileY)
                            * (tileY - candidate.tileY)) < minDistance) {
                        minDistance = distance;
                        nearest = candidate;
                    }
                }
            }
        }

        if (nearest == null) {
            return false;
        }

        this.state = 19;
        this.elapsedTime = 0L;
        idleTimer = 500;
        int myX = this.posX;
        int myY = this.posY;
        int anchorX = nearest.anchorX;
        int anchorY = nearest.anchorY;
        turnFlag = true;
        // Bands split at the diagonals: an anchor 10 right and 4 down locks right, while 10 right
        // and 20 down locks down; an exact diagonal goes sideways.
        if (myX == anchorX) { // same column: face up/down
            if (anchorY <= myY) {
                lockDirection = 3; // up
            } else {
                lockDirection = 4; // down
            }
        } else if (anchorX > myX) { // target to the right
            if (anchorY - myY <= anchorX - myX
                    && anchorY - myY >= myX - anchorX) {
                lockDirection = 2; // right
            } else if (anchorY < myY) {
                lockDirection = 3; // up
            } else {
                lockDirection = 4; // down
            }
        } else { // target to the left
            if (anchorY - myY >= anchorX - myX
                    && anchorY - myY <= myX - anchorX) {
                lockDirection = 1; // left
            } else if (anchorY < myY) {
                lockDirection = 3; // up
            } else {
                lockDirection = 4; // down
            }
        }

        return true;
    }

    /**
     * When no 66 listeners remain it raises GameCanvas.pendingDialog; otherwise it seeks the next
     * one, which may move to state 19.
     */
    private void updateSearch(int elapsed) {
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
        if (GameCanvas.countListeners(66) == 0) {
            GameCanvas.pendingDialog = true;
        } else {
            this.seekBonus(elapsed);
        }

    }

    /**
     * Timed wait at an emitter: after currentRules.duration milliseconds it returns to searching,
     * and a scored press moves to state 20 first; misses only show their bubble.
     */
    private void updateTimer(int elapsed) {
        this.elapsedTime += elapsed;
        if (this.elapsedTime >= GameCanvas.currentRules.duration) {
            this.state = 18;
        } else {
            this.playAnim(this.params[8] + this.animOffset(), elapsed);
            if (resolveReward() == 1) {
                this.state = 20;
            }

        }
    }

    /**
     * After the params[11] animation plays out it looks for the next emitter and falls back to
     * searching when none accepts.
     */
    private void updateSeek(int elapsed) {
        this.playAnim(this.params[11] + this.animOffset(), elapsed);
        if (this.isAnimDone()) {
            if (!this.seekBonus(elapsed)) {
                this.state = 18;
            }

        }
    }

    private void updateFinish(int elapsed) {
        this.playAnim(this.params[14] + this.animOffset(), elapsed);
        if (this.isAnimDone()) {
            this.state = 18;
        }

    }

    public final void stopAction() {
        this.state = 18;
    }

    /**
     * Starts a challenge round for slot: a path from slotGroups[slot] picked by rd(0, 3), a random
     * start node and a random direction of travel. The aim glides toward that node first (index
     * -1), and hit counters reset with 8 hits needed.
     */
    public final void beginRandomAction(int slot) {
        this.state = 14;
        int pick = GameCanvas.rd(0, 3);
        this.currentPath = GameCanvas.slotGroups[slot][pick];
        int node = GameCanvas.rd(0, GameCanvas.binSprites[this.currentPath].length / 3 - 1);
        int step;
        // A roll of 0 becomes -1, so the step is either -1 or 1.
        if ((step = GameCanvas.rd(0, 1)) == 0) {
            step = -1;
        }

        initRound(Catalog.resolvePath(this.currentPath), -1, node, step);
        this.targetIndex = slot;
        this.attackKind = this.chooseAttackKind();
        this.hitsLanded = 0;
        this.hitsNeeded = 8;
        this.shownHits = 0;
        this.hitTimer = 0;
    }

    /**
     * Waits for GameCanvas.popupTimer to reach zero before the challenge in state 16 starts.
     */
    private void updateIntro(int elapsed) {
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
        if (GameCanvas.popupTimer == 0) {
            this.state = 16;
        }

    }

    public final void holdPose(int elapsed) {
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
    }

    // Aim challenge: each hit adds to the partner counter; enough hits start
    // the attack on the partner.
    private void updateChallenge(int elapsed) {
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
        int result;
        // Any press result clears actionPending so the aim does not move on the frame it is
        // judged.
        if ((result = resolveReward()) != 0) {
            this.actionPending = false;
        }

        if (result == 1) {
            GameCanvas.playMusic(3);
            // A close hit adds 2 and a near one 1, with matching partner reactions; hitsLanded 7
            // plus a close hit reaches 9, resets to 0 and starts the wind-up against the partner.
            this.hitsLanded += directionScore;
            if (directionScore == 1) {
                this.partner.react(0);
            } else if (directionScore == 2) {
                this.partner.react(1);
            }

            if (this.hitsLanded >= this.hitsNeeded) {
                this.hitsLanded = 0;
                this.target = this.partner;
                this.state = 5;
            }
        } else if (result == -1) {
            // A miss costs one hit, not going below zero, and pulls the displayed count down with
            // it.
            --this.hitsLanded;
            if (this.hitsLanded < 0) {
                this.hitsLanded = 0;
            }

            if (this.shownHits > this.hitsLanded) {
                this.shownHits = this.hitsLanded;
            }

            this.partner.react(2);
        } else if (lockDirection == 0
                && lockDirection
                != prevLockDirection
                && comboState == 0) {
            // Reaction 3 fires when the aim has just left a direction for the gap with no press
            // made while it was locked; prevLockDirection still holds the lock from before the
            // last selection.
            this.partner.react(3);
        }

        // The shown count climbs one step per 300 ms while it lags behind.
        if (this.shownHits < this.hitsLanded) {
            this.hitTimer += elapsed;
            if (this.hitTimer >= 300) {
                ++this.shownHits;
                this.hitTimer = 0;
            }
        }
        // Each hint cutscene opens once per flag, only while hints are enabled: first near hit,
        // first close hit, first miss.
        if (result == 1
                && directionScore == 1
                && GameCanvas.hintsEnabled
                && !GameCanvas.firstHintShown) {
            GameCanvas.firstHintShown = true;
            GameCanvas.cutsceneState = 55;
            GameCanvas.setScreen(22);
        } else if (result == 1
                && directionScore == 2
                && GameCanvas.hintsEnabled
                && !GameCanvas.secondHintShown) {
            GameCanvas.secondHintShown = true;
            GameCanvas.cutsceneState = 57;
            GameCanvas.setScreen(22);
        } else {
            if (result == -1
                    && GameCanvas.hintsEnabled
                    && !GameCanvas.missHintShown) {
                GameCanvas.missHintShown = true;
                GameCanvas.cutsceneState = 59;
                GameCanvas.setScreen(22);
            }

        }
    }

    /**
     * Plays the params[14] animation, then raises GameCanvas.pendingDialog.
     */
    private void updateDefeat(int elapsed) {
        this.playAnim(this.params[14] + this.animOffset(), elapsed);
        if (this.isAnimDone()) {
            GameCanvas.pendingDialog = true;
        }

    }

    /**
     * Bounce mini-game: the camera centres on the controller's spawn point and each press result
     * goes to the controller as hit or miss; updateState runs updateGame in this state even
     * outside battle.
     */
    private void updateBounce(int elapsed) {
        this.playAnim(this.params[8] + this.animOffset(), elapsed);
        GameCanvas.setCameraTarget(this.controller.spawnX - (GameCanvas.viewWidth >> 1), this.controller.spawnY - (GameCanvas.viewHeight >> 1), false);
        int result;
        if ((result = resolveReward()) == 1) {
            this.controller.hit();
        } else if (result == -1) {
            this.controller.miss();
        }

    }

    /**
     * Searches the 67 and 68 listener lists for items with hp 1 whose larger axis gap is at most
     * 24 and keeps the closest; on ties the first found wins. A match goes into pendingTarget and
     * starts the pick-up in state 28. Returns false when no listener table exists.
     */
    public final boolean tryFindItem() {
        int distance = 999999;
        Sprite nearest = null;
        int itemIndex = 0;
        if (GameCanvas.eventListeners == null) {
            return false;
        } else {
            Vector vec;
            int i;
            if ((vec = (Vector) GameCanvas.eventListeners
                    .get(new Integer(67))) != null) {
                for (i = 0; i < vec.size(); ++i) {
                    Sprite item;
                    if ((item = (Sprite) vec
                            .elementAt(i)).hp == 1) {
                        int gap = Math.max(Math.abs(item.tileX - this.tileX), Math.abs(item.tileY - this.tileY));
                        if (gap <= 24 && gap < distance) {
                            distance = gap;
                            nearest = item;
                        }
                    }
                }
            }

            if ((vec = (Vector) GameCanvas.eventListeners
                    .get(new Integer(68))) != null) {
                for (i = 0; i < vec.size(); ++i) {
                    Sprite item;
                    if ((item = (Sprite) vec
                            .elementAt(i)).hp == 1) {
                        int gap = Math.max(Math.abs(item.tileX - this.tileX), Math.abs(item.tileY - this.tileY));
                        if (gap <= 24 && gap < distance) {
                            distance = gap;
                            nearest = item;
                        }
                    }
                }
            }

            if (nearest != null) {
                this.pendingTarget = nearest;
                this.state = 28;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Put-down is allowed only when the count for the current itemKind is positive; any other
     * itemKind never succeeds.
     */
    private boolean tryGrabItemFromPile() {
        switch (this.itemKind) {
            case 67:
                if (this.firstItemCount > 0) {
                    this.state = 27;
                    return true;
                }
                return false;
            case 68:
                if (this.secondItemCount > 0) {
                    this.state = 27;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Refuses while already entering or using a box; otherwise the first kind-13 Crane in state 0
     * whose rectangle overlaps the collision box becomes the target.
     */
    private boolean tryEnterBox() {
        if (this.state == 23
                || this.state == 22) {
            return false;
        } else {
            Actor[] group = GameCanvas.actorGroups[2];


            for (int i = 0; i < group.length; ++i) {
                Crane box;
                if ((box = (Crane) group[i]).kind == 13
                        && box.state == 0
                        && GameCanvas.rectsOverlap(this.tileX + this.params[2], this.tileY + this.params[3], this.tileX + this.params[4], this.tileY + this.params[5], box.tileX + box.left, box.tileY + box.top, box.tileX + box.right,
                        box.tileY + box.bottom)) {
                    this.target = box;
                    this.state = 22;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Faces the point given by the box's amount and variant fields along the larger gap, ties
     * going vertical, then plays the params[10] animation once before working the box in state 23.
     */
    private void updateEnterBox(int elapsed) {
        this.showIcon = true;
        Crane box = (Crane) this.target;
        int dx = this.tileX - box.amount;
        int dy = this.tileY - box.variant;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                this.dir = (byte) 1;
            } else {
                this.dir = (byte) 0;
            }
        } else if (dy > 0) {
            this.dir = (byte) 2;
        } else {
            this.dir = (byte) 3;
        }

        this.playAnim(this.params[10] + this.animOffset(), elapsed, false);
        if (this.isAnimDone()) {
            this.state = 23;
            this.workTimer = 0;
        }

    }

    /**
     * After params[7] milliseconds of work, ticks the box once with this frame's elapsed, returns
     * to idle and refreshes the icon.
     */
    private void updateUseBox(int elapsed) {
        this.playAnim(this.params[15] + this.animOffset(), elapsed, false);
        this.workTimer += elapsed;
        if (this.workTimer >= this.params[7]) {
            ((Crane) this.target).tick(elapsed);
            this.state = 0;
            this.checkBlocked();
        }

    }

    public final void resetMotion() {
        this.state = 0;
        this.setAnim(this.params[8] + this.animOffset());
        this.velocityX = 0;
        this.velocityY = 0;
    }

    /**
     * Stays in the leap until mover.advance reports completion, then switches to steering.
     */
    private void updateLeap(int elapsed) {
        if (this.mover.advance(elapsed, this.posX, this.posY)) {
            this.state = 26;
        }

    }

    /**
     * State 25 handler: back to idle with the camera on the player.
     */
    private void endMove() {
        this.state = 0;
        GameCanvas.focusOn(this, true);
    }

    /**
     * The mask 2 ends the ride unless forcedHold is set; otherwise one axis is steered per frame
     * with left, right, up, down priority, and zero deltas are passed when no key is held.
     */
    private void updateSteer(int elapsed) {
        if (!this.forcedHold && GameCanvas.isKeyHeld(2)) {
            GameCanvas.releaseKey(2);
            this.stopRiding();
        } else {
            int dx = 0;
            int dy = 0;
            if (GameCanvas.isKeyHeld(4096)
                    || GameCanvas.isKeyHeld(16)) {
                dx = -1;
            } else if (GameCanvas.isKeyHeld(8192)
                    || GameCanvas.isKeyHeld(64)) {
                dx = 1;
            } else if (GameCanvas.isKeyHeld(1024)
                    || GameCanvas.isKeyHeld(4)) {
                dy = -1;
            } else if (GameCanvas.isKeyHeld(2048)
                    || GameCanvas.isKeyHeld(256)) {
                dy = 1;
            }

            this.mover.steer(elapsed, dx, dy, true);
        }
    }

    /**
     * State 28 handler, which picks up: on its first frame the pending item adds one to the
     * matching count and is removed from its listener list, then the params[12] animation plays
     * out before idle.
     */
    private void drop(int elapsed) {
        if (this.pendingTarget != null) {
            switch (this.pendingTarget.kind) {
                case 67:
                    ++this.firstItemCount;
                    break;
                case 68:
                    ++this.secondItemCount;
                    break;
                default:
            }

            GameCanvas.removeListener(this.pendingTarget, this.pendingTarget.kind);
            this.pendingTarget = null;
        }
        this.playAnim(this.params[12] + this.animOffset(), elapsed);
        if (this.isAnimDone()) {
            this.state = 0;
        }

    }

    /**
     * After the params[13] animation, creates an item Sprite of itemKind, registers it as a
     * listener, gives it the template at itemKind - 67 and hp 1 so tryFindItem can find it again,
     * and places it beside the player. The count drops by one but not below zero.
     */
    private void putDownItem(int elapsed) {
        this.playAnim(this.params[13] + this.animOffset(), elapsed);
        if (this.isAnimDone()) {
            this.pendingTarget = new Sprite(0, 0, 0, this.itemKind);
            GameCanvas.addListener(this.pendingTarget, this.itemKind);
            this.pendingTarget.params = GameCanvas.itemTemplates[this.itemKind - 67];
            this.pendingTarget.hp = 1;
            if (this.pendingTarget != null) {
                // Facing 1 uses the collision box's left offset, any other facing its right
                // offset, both plus one, at the player's own tileY.
                if (this.dir == 1) {
                    this.pendingTarget.tileX = this.tileX + this.params[2] + 1;
                } else {
                    this.pendingTarget.tileX = this.tileX + this.params[4] + 1;
                }

                this.pendingTarget.tileY = this.tileY;
                this.pendingTarget.hp = 1;
                switch (this.itemKind) {
                    case 67:
                        if (this.firstItemCount > 0) {
                            --this.firstItemCount;
                        }
                        break;
                    case 68:
                        if (this.secondItemCount > 0) {
                            --this.secondItemCount;
                        }
                }

            }

            // The item's showIcon follows the same findFreeTile test checkBlocked uses, over the
            // item's own box.
            if (GameCanvas.findFreeTile(this.pendingTarget.tileX + this.pendingTarget.params[2], this.pendingTarget.tileY + this.pendingTarget.params[3],
                    this.pendingTarget.params[4] - this.pendingTarget.params[2],
                    this.pendingTarget.params[5] - this.pendingTarget.params[3],
                    2) != null) {
                this.pendingTarget.showIcon = true;
            } else {
                this.pendingTarget.showIcon = false;
            }

            this.state = 0;
        }

    }

    /**
     * Lands the mover and returns control and camera to the player.
     */
    public final void stopRiding() {
        this.mover.land();
        this.state = 0;
        GameCanvas.focusOn(this, true);
    }

    /**
     * Projectile spawn offset for facings 0 to 3; any other facing keeps the previous values.
     */
    private void setThrowOffset() {
        switch (this.dir) {
            case 0:
                this.throwOffsetX = 14;
                this.throwOffsetY = -19;
                break;
            case 1:
                this.throwOffsetX = -14;
                this.throwOffsetY = -9;
                break;
            case 2:
                this.throwOffsetX = 5;
                this.throwOffsetY = -12;
                break;
            case 3:
                this.throwOffsetX = 2;
                this.throwOffsetY = -6;
        }

    }

    /**
     * Uses params[6] for the top edge, unlike the collision tests, which use params[3].
     */
    public final Hud getBounds() {
        return new Hud(this.params[2] + this.tileX, this.params[6] + this.tileY, this.params[4] + this.tileX, this.params[5] + this.tileY);
    }

    /**
     * Records start and destination in fixed point and faces the destination; updateWalkTo moves
     * along the straight line between them.
     */
    public final void beginWalkTo(int tileX, int tileY) {
        this.startPosX = this.posX;
        this.startPosY = this.posY;
        this.destPosX = tileX << 6;
        this.destPosY = tileY << 6;
        this.state = 31;
        this.dir = this.directionTo(tileX - this.tileX, tileY - this.tileY);
    }

    /**
     * Speed is 3 diagonally and 2 straight; each frame moves half of speed times elapsed fixed
     * units along the line, split by axis. It finishes by snapping to the destination once the
     * squared distance from the start reaches the total, which stays in int range only for moves
     * under about 724 pixels.
     */
    private void updateWalkTo(int elapsed) {
        int dx = this.destPosX - this.startPosX;
        int dy = this.destPosY - this.startPosY;
        if (dx != 0 && dy != 0) {
            this.walkSpeed = 3;
        } else {
            this.walkSpeed = 2;
        }

        int step = (this.walkSpeed << 6) * elapsed >> 6;
        int halfStep = step >> 1;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int longest = absX > absY ? absX : absY;
        if (longest >> 6 == 0) {
            // less than a pixel to go: one step reaches it
            longest = 64;
            halfStep = 64;
        }
        // unit is each axis's share per pixel in 64ths: a move 10 pixels right gives unitX 64, and
        // with speed 2 and 20 ms halfStep is 20, so stepDX is 20 fixed units.
        int unitX = dx / (longest >> 6);
        int unitY = dy / (longest >> 6);
        this.stepDX = unitX * halfStep >> 6;
        this.stepDY = unitY * halfStep >> 6;
        this.velocityX = this.stepDX;
        this.velocityY = this.stepDY;
        this.posX += this.stepDX;
        this.posY += this.stepDY;
        this.tileX = this.posX >> 6;
        this.tileY = this.posY >> 6;
        int total = (this.destPosX - this.startPosX) * (this.destPosX - this.startPosX) + (this.destPosY - this.startPosY) * (this.destPosY - this.startPosY);
        int covered = (this.posX - this.startPosX) * (this.posX - this.startPosX) + (this.posY - this.startPosY) * (this.posY - this.startPosY);

        this.playAnim(this.params[9] + this.animOffset(), elapsed);
        // Any overshoot is removed by the snap to the destination.
        if (covered >= total) {
            this.posX = this.destPosX;
            this.posY = this.destPosY;
            this.tileX = this.posX >> 6;
            this.tileY = this.posY >> 6;
            this.state = 0;
        }

        GameCanvas.focusOn(this, true);
    }

    /**
     * Round starting at node 0 moving forward, with the aim gliding there first.
     */
    public static void startRound(int slot) {
        initRound(slot, -1, 0, 1);
    }

    /**
     * Resets the shared aim game: path set, start node and direction are stored, the aim is placed
     * at the node (or at 66 and half the view height while gliding), particles are freed and no
     * lock, combo or result remains. pathSpeed 100 keeps node durations unscaled.
     */
    private static void initRound(int set, int index, int start, int step) {
        pathSet = set;
        pathIndex = index;
        startNode = start;
        pathStep = step;
        // Forces updateSpline to rebuild coefficients for the new set.
        cachedPathIndex = -1;
        if (pathIndex == -1) {
            pathX = 66;
            pathY = GameCanvas.viewHeight >> 1;
        } else {
            pathX = GameCanvas.binSprites[set][pathIndex * 3];
            pathY = GameCanvas.binSprites[set][pathIndex * 3 + 1];
        }

        targetFixedX = pathX << 6;
        targetFixedY = pathY << 6;
        pathProgress = 0;
        // 500 means no reward result is showing.
        idleTimer = 500;
        turnFlag = false;

        for (int i = 0; i < 35; ++i) {
            particleLife[i] = 0;
        }

        rewardTimer = 0;
        lockDirection = 0;
        comboState = 0;
        pathSpeed = 100;
    }

    // axis-aligned compass: which direction the aim is pointing (1=left,
    // 2=right, 3=up, 4=down, 0=between)
    private static void chooseBestDirection() {
        lockDirection = 0;
        // Vertical is tried first, but only beyond 6 units from centre; if that bubble is too far
        // the horizontal axis still gets a chance. Example: pathX 3, pathY -18 is 18 squared units
        // from (0, -21), so directionScore 2 and lock 3. With neither axis beyond 6 the lock stays
        // 0 and directionScore keeps its old value.
        if (pathY <= -6) {
            directionScore = scoreDirection(3);
            if (directionScore != -1) {
                lockDirection = 3;
                return;
            }
        } else if (pathY >= 6) {
            directionScore = scoreDirection(4);
            if (directionScore != -1) {
                lockDirection = 4;
                return;
            }
        }

        if (pathX <= -6) {
            directionScore = scoreDirection(1);
            if (directionScore != -1) {
                lockDirection = 1;
            }
        } else if (pathX >= 6) {
            directionScore = scoreDirection(2);
            if (directionScore != -1) {
                lockDirection = 2;
            }
        }

    }

    // distance of the aim point from the bubble in that direction:
    // 2 = close, 1 = near, -1 = too far
    private static int scoreDirection(int direction) {
        // Bubbles sit 21 units from centre; -1 in both coordinates marks an unknown direction,
        // which scores -1. Squared distance up to 36 is close and up to 225 near: pathX 10, pathY
        // 0 against the right bubble gives 121, a near score of 1.
        int bubbleX = -1;
        int bubbleY = -1;
        if (direction == 3) {
            bubbleX = 0;
            bubbleY = -21;
        }

        if (direction == 4) {
            bubbleX = 0;
            bubbleY = 21;
        }

        if (direction == 1) {
            bubbleX = -21;
            bubbleY = 0;
        }

        if (direction == 2) {
            bubbleX = 21;
            bubbleY = 0;
        }

        if (bubbleX != -1 || bubbleY != -1) {
            int distance;
            if ((distance = (pathX - bubbleX) * (pathX - bubbleX) + (pathY - bubbleY) * (pathY - bubbleY)) <= 36) {
                return 2;
            }

            if (distance <= 225) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Trail points drift each call, 3 units down and a few units sideways, before the current aim
     * position overwrites the oldest slot of the eight-entry ring.
     */
    public static void updateTrail() {
        int i;
        for (i = 0; i < trailY.length; ++i) {
            // nextInt() % 4 can be negative, so the drift goes either way by up to 3.
            trailX[i] -= GameCanvas.rng.nextInt() % 4;
            trailY[i] += 3;
        }

        trailX[trailIndex] = pathX;
        trailY[trailIndex] = pathY;
        ++trailIndex;
        trailIndex %= trailX.length;
        // Burst points move by their raw velocity each call, not scaled by time.
        if (burstX != null) {
            for (i = 0; i < burstX.length; ++i) {
                burstX[i] += burstVX[i];
                burstY[i] += burstVY[i];
            }
        }

        // Burst arrays are dropped once the result has shown for 500 ms.
        if (idleTimer >= 500) {
            burstVX = null;
            burstVY = null;
            burstX = null;
            burstY = null;
        }

    }

    // Advance the aim point, its trail and the particles.
    public static void updateGame(int elapsed) {
        // turnFlag rises only when the lock changes to a new non-zero direction; a call starting
        // with no lock clears both turnFlag and comboState. prevLockDirection is captured before
        // this call's selection.
        if (lockDirection != 0) {
            if (lockDirection != prevLockDirection) {
                turnFlag = true;
            }
        } else {
            turnFlag = false;
            comboState = 0;
        }

        prevLockDirection = lockDirection;
        // The aim glides toward the start node until moveTowardStart sets pathIndex, then follows
        // the path.
        if (pathIndex == -1) {
            moveTowardStart(elapsed);
        } else {
            updatePathFollow(elapsed);
        }

        updateTrail();
        chooseBestDirection();
        idleTimer += elapsed;
        if (idleTimer >= 500) {
            idleTimer = 500;
        }

        // Motes spawn every 50 ms while no result is showing or after a hit.
        if (idleTimer >= 500
                || lastRewardHit) {
            rewardTimer += elapsed;
            if (rewardTimer >= 50) {
                rewardTimer = 0;
                spawnParticle();
            }
        }

        wobble = 64 - wobble;

        int i;
        // Motes only sink; burst particles move by velocity times elapsed, with >> 6 keeping the
        // fixed-point scale.
        for (i = 0; i < 10; ++i) {
            if (particleLife[i] > 0) {
                particleLife[i] -= elapsed;
                particleY[i] += wobble;
            }
        }

        for (i = 10; i < 35; ++i) {
            if (particleLife[i] > 0) {
                particleLife[i] -= elapsed;
                int moveX = particleVX[i] * elapsed >> 6;
                particleX[i] += moveX;
                int moveY = particleVY[i] * elapsed >> 6;
                particleY[i] += moveY;
            }
        }

    }

    /**
     * Advance the target point along the selected path segment.
     */
    private static void updatePathFollow(int elapsed) {
        // Each node is three bytes: x, y and a duration in tens of milliseconds. Travelling
        // backwards uses the duration of the node before pathIndex, so each edge takes the same
        // time in both directions.
        int nodeCount = GameCanvas.binSprites[pathSet].length / 3;
        int duration = GameCanvas.binSprites[pathSet][pathIndex * 3 + 2] * 10;
        if (pathStep == -1) {
            duration = GameCanvas.binSprites[pathSet][(nodeCount + pathIndex - 1)
                    % nodeCount * 3 + 2] * 10;
        }

        int scaled = duration * pathSpeed / 100;
        pathProgress += elapsed;

        // Long frames can skip whole segments, and indices wrap through nodeCount so -1 becomes
        // the last node. Example: with 300 ms segments, progress 50 plus elapsed 600 advances two
        // nodes and leaves progress 50.
        while (pathProgress >= scaled) {
            pathProgress -= scaled;
            pathIndex += pathStep;
            pathIndex = (nodeCount + pathIndex) % nodeCount;
        }

        updateSpline(pathIndex, pathProgress, scaled);
        pathX = targetFixedX >> 6;
        pathY = targetFixedY >> 6;
    }

    /**
     * Node coordinates are signed bytes.
     */
    private static Point getPathNode(int index) {
        byte x = GameCanvas.binSprites[pathSet][index * 3];
        byte y = GameCanvas.binSprites[pathSet][index * 3 + 1];
        return new Point(x, y);
    }

    /**
     * Multiplies two values with six fractional bits and keeps six.
     */
    private static int fixedMul(int a, int b) {
        return a * b >> 6;
    }

    private static int doubleValue(int value) {
        return value << 1;
    }

    private static int tripleValue(int value) {
        return (value << 1) + value;
    }

    private static int quadValue(int value) {
        return value << 2;
    }

    private static int quintupleValue(int value) {
        return (value << 2) + value;
    }


    // Catmull-Rom interpolation through four path points.
    private static void updateSpline(int index, int progress, int duration) {
        // Coefficients depend only on the four nodes, so they are rebuilt just when the segment
        // index changes.
        if (cachedPathIndex != index) {
            cachedPathIndex = index;

            int nodeCount = GameCanvas.binSprites[pathSet].length / 3;
            Point p0;
            Point p1;
            Point p2;
            Point p3;

            if (pathStep == 1) {
                p0 = getPathNode((nodeCount + index - 1) % nodeCount);
                p1 = getPathNode((nodeCount + index) % nodeCount);
                p2 = getPathNode((nodeCount + index + 1) % nodeCount);
                p3 = getPathNode((nodeCount + index + 2) % nodeCount);
            } else {
                // Backwards the neighbours are taken in reverse order, so the curve still runs
                // from node index toward the next node visited.
                p0 = getPathNode((nodeCount + index + 1) % nodeCount);
                p1 = getPathNode((nodeCount + index) % nodeCount);
                p2 = getPathNode((nodeCount + index - 1) % nodeCount);
                p3 = getPathNode((nodeCount + index - 2) % nodeCount);
            }

            // X coefficients
            splineAX = -p0.x + tripleValue(p1.x) - tripleValue(p2.x) + p3.x << 5;
            splineBX = doubleValue(p0.x) - quintupleValue(p1.x) + quadValue(p2.x) - p3.x << 5;
            splineCX = -p0.x + p2.x << 5;
            // Each coefficient is the Catmull-Rom term times 32; with the final >> 1 the result is
            // the point times 32, so at t = 0 a node at x 20 gives targetFixedX 640 and pathX 10.
            splineDX = doubleValue(p1.x) << 5;
            // Y coefficients
            splineAY = -p0.y + tripleValue(p1.y) - tripleValue(p2.y) + p3.y << 5;
            splineBY = doubleValue(p0.y) - quintupleValue(p1.y) + quadValue(p2.y) - p3.y << 5;
            splineCY = -p0.y + p2.y << 5;
            splineDY = doubleValue(p1.y) << 5;

        }
        // Progress as a fraction in 64ths: 150 of 300 ms gives 32, the middle of the segment.
        int segmentT = (progress << 6) / duration;
        // Horner evaluation of ((A t + B) t + C) t + D, each product rescaled by fixedMul.
        targetFixedX = fixedMul(fixedMul(fixedMul(splineAX, segmentT) + splineBX, segmentT) + splineCX, segmentT)
                + splineDX >> 1;
        targetFixedY = fixedMul(fixedMul(fixedMul(splineAY, segmentT) + splineBY, segmentT) + splineCY, segmentT)
                + splineDY >> 1;
    }

    // Move the target point directly toward the starting node.
    private static void moveTowardStart(int elapsed) {
        // Goal in fixed point at full node scale.
        int goalX = getPathNode(startNode).x << 6;
        int goalY = getPathNode(startNode).y << 6;
        // 3 fixed units per ms, so 50 ms moves 150 units.
        int step = 192 * elapsed >> 6;

        int dx = goalX;
        int dy = goalY;
        // A start node at the origin is reached at once.
        if (dx == 0 && dy == 0) {
            targetFixedX = 0;
            targetFixedY = 0;
            pathIndex = startNode;
            pathProgress = 0;
        } else {
            int dirX;
            int dirY;
            int stepLen = step;
            // The larger axis of the goal's coordinates gets the full step and the other a
            // proportional share; a goal of (1280, 640) with step 150 adds 150 and 75.
            if (Math.abs(dx) > Math.abs(dy)) {
                dirX = dx >= 0 ? stepLen : -stepLen;
                dirY = stepLen * dy / Math.abs(dx);
            } else {
                dirX = stepLen * dx / Math.abs(dy);
                dirY = dy >= 0 ? stepLen : -stepLen;
            }

            targetFixedX += dirX;
            targetFixedY += dirY;
            // Once the point is farther from the origin than the goal it snaps to the goal at the
            // half scale the spline uses, and path following starts at startNode with zero
            // progress.
            if (targetFixedX * targetFixedX + targetFixedY * targetFixedY
                    > goalX * goalX + goalY * goalY) {
                targetFixedX = goalX >> 1;
                targetFixedY = goalY >> 1;
                pathIndex = startNode;
                pathProgress = 0;
            }
        }

        pathX = targetFixedX >> 6;
        pathY = targetFixedY >> 6;
    }


    /**
     * Single centred bubble for the last result: kind 2 after a hit, 3 after a miss.
     */
    private static void drawRewardBubble() {
        drawBubble(GameCanvas.screenGraphics, 66, 85, lastRewardHit ? 2 : 3);
    }

    /**
     * Kind 1 uses circleImage, any other kind circleIconImage; kinds 2 and 3 also draw frame 25 or
     * 26 on top. Anchor 3 centres the image on (x, y).
     */
    private static void drawBubble(Graphics g, int x, int y, int kind) {
        if (kind == 1) {
            GameCanvas.spriteSheet.drawFrame(23, g, x, y);
            g.drawImage(circleImage, x, y, 3);
        } else {
            GameCanvas.spriteSheet.drawFrame(23, g, x, y);
            g.drawImage(circleIconImage, x, y, 3);
            if (kind == 2 || kind == 3) {
                GameCanvas.spriteSheet.drawFrame(23 + kind, g, x, y);
            }
        }

    }


    // Draw reward bubbles and aim marker.
    public static void drawHud() {
        // Bubbles sit 21 units from the centre, and camera lock or chase mode moves the centre
        // down 3; the left bubble's x of 45 is 66 - 21 written directly, so it does not follow
        // off_x.
        int off_x = 66;
        int off_y = 85;
        if (GameCanvas.cameraLocked
                || GameCanvas.chaseMode) {
            off_x = 66;
            off_y = 88;
        }

        int up = 0;
        int right = 0;
        int down = 0;
        int left = 0;
        // While a result is fresh: after a miss all four bubbles show kind 3; after a hit only the
        // scored direction shows its score, 1 near or 2 close.
        if (idleTimer < 500) {
            if (!lastRewardHit) {
                left = 3;
                down = 3;
                right = 3;
                up = 3;
            } else {
                int shown = 0;
                if (rewardScore == 1) {
                    shown = 1;
                } else if (rewardScore == 2) {
                    shown = 2;
                }

                if (lastRewardKind == 3) {
                    up = shown;
                }

                if (lastRewardKind == 2) {
                    right = shown;
                }

                if (lastRewardKind == 4) {
                    down = shown;
                }

                if (lastRewardKind == 1) {
                    left = shown;
                }
            }
        }


        // On screen 22 in cutscene states 51-53 every bubble is plain and the aim moves to the
        // centre; this writes the shared pathX and pathY.
        if (GameCanvas.screenId == 22) {
            if (GameCanvas.cutsceneState == 51
                    || GameCanvas.cutsceneState == 52
                    || GameCanvas.cutsceneState == 53) {
                left = 0;
                down = 0;
                right = 0;
                up = 0;
                pathY = 0;
                pathX = 0;
            }
        }

        drawBubble(GameCanvas.screenGraphics, 45, off_y, left);
        drawBubble(GameCanvas.screenGraphics, off_x, off_y - 21, up);
        drawBubble(GameCanvas.screenGraphics, off_x + 21, off_y, right);
        drawBubble(GameCanvas.screenGraphics, off_x, off_y + 21, down);
        drawAim(off_y, off_x);
    }

    /**
     * Three pointer lines run 27 units down and left from the aim point, then sprite-sheet
     * animation 0 is drawn at the tip.
     */
    public static void drawAim(int offY, int offX) {
        GameCanvas.screenGraphics.setColor(14206321);
        GameCanvas.screenGraphics.drawLine(offX + pathX, offY + pathY - 2, offX + pathX - 27, offY + pathY + 25);
        GameCanvas.screenGraphics.setColor(9401136);
        GameCanvas.screenGraphics.drawLine(offX + pathX, offY + pathY - 1, offX + pathX - 27, offY + pathY + 26);
        GameCanvas.screenGraphics.setColor(6638878);
        GameCanvas.screenGraphics.drawLine(offX + pathX - 10, offY + pathY + 10, offX + pathX - 27 + 2, offY + pathY + 27 - 2);
        GameCanvas.spriteSheet.drawAnimation(0, -1, GameCanvas.screenGraphics, offX + pathX, pathY + offY);
    }

    /**
     * Starts the 500 ms result display and clears turnFlag, so the same lock cannot score twice.
     */
    private static void setRewardState(int kind, boolean hit) {
        lastRewardKind = kind;
        idleTimer = 0;
        lastRewardHit = hit;
        turnFlag = false;
    }


    // Handles the confirm key: 1 for a hit on a fresh direction, -1 for a
    // miss, 0 when the key is not pressed.
    public static int resolveReward() {
        // A press while the mask 16416 is held takes the current lock and clears keys; no press
        // returns 0 without touching any state.
        int pressed = -1;
        if (GameCanvas.isKeyHeld(16416)) {
            pressed = lockDirection;
            GameCanvas.clearKeys();
        }

        if (pressed == -1) {
            return 0;
        } else if (pressed == lockDirection
                && turnFlag
                && lockDirection != 0) {
            // Hit: needs a pending turn and a non-zero lock. Ten burst points start at the aim
            // with velocities from nextInt() % 30, between -29 and 29 per axis, and the score is
            // kept for the HUD.
            setRewardState(pressed, true);
            burstX = new int[10];
            burstY = new int[10];
            burstVX = new int[10];
            burstVY = new int[10];

            for (int i = 0; i < burstVX.length; ++i) {
                burstX[i] = pathX;
                burstY[i] = pathY;
                burstVX[i] = GameCanvas.rng.nextInt() % 30;
                burstVY[i] = GameCanvas.rng.nextInt() % 30;
            }

            rewardScore = directionScore;
            // In battle the celebration is 8 particles for a near hit and 25 for a close one,
            // limited by the 25 burst slots that are free.
            if (GameCanvas.inBattle) {
                if (directionScore == 1) {
                    spawnBurstMany(8);
                } else {
                    spawnBurstMany(25);
                }
            }

            comboState = 1;
            return 1;
        } else {
            // Miss, including a press between directions or a second press on an already scored
            // lock; it also calls GameCanvas.vibrate.
            if (turnFlag) {
                comboState = -1;
            }

            setRewardState(pressed, false);
            GameCanvas.vibrate();
            return -1;
        }
    }

    // Emit one of the slow looping mote particles.
    private static void spawnParticle() {
        int i;
        // Finds the first free mote slot among 0-9; when all ten are alive no mote is spawned.
        for (i = 0; i < 10 && particleLife[i] > 0; ++i) {
            ;
        }

        if (i == 10) {
            return;
        }
        // Life is 700 ms plus 350 minus rd(0, 700), and the start point is jittered around 6 left
        // of and 13 above the aim.
        int lifeJitter = 350 - GameCanvas.rd(0, 700);
        particleLife[i] = 700 + lifeJitter;
        int jitterX = 5 - GameCanvas.rd(0, 10);
        particleX[i] = pathX - 6 + jitterX << 6;
        int jitterY = 5 - GameCanvas.rd(0, 10);
        particleY[i] = pathY - 13 + jitterY << 6;
        particleVX[i] = 0;
        particleVY[i] = 0;
    }

    /**
     * Emit an aim celebration mote particle.
     */
    private static void spawnBurst(int velX, int velY) {
        // Same as spawnParticle but over slots 10-34 and with a velocity.
        int i;
        for (i = 10; i < 35 && particleLife[i] > 0; ++i) {
            ;
        }

        if (i == 35) {
            return;
        }
        int lifeJitter = 350 - GameCanvas.rd(0, 700);
        particleLife[i] = 700 + lifeJitter;
        int jitterX = 5 - GameCanvas.rd(0, 10);
        particleX[i] = pathX - 6 + jitterX << 6;
        int jitterY = 5 - GameCanvas.rd(0, 10);
        particleY[i] = pathY - 13 + jitterY << 6;
        particleVX[i] = velX;
        particleVY[i] = velY;
    }

    /**
     * Spawn a batch of celebration particles.
     */
    private static void spawnBurstMany(int count) {
        for (int i = 0; i < count; ++i) {
            // Shift binds after subtraction, so each axis gets (15 - rd(0, 30)) pixels per 64 ms
            // in fixed point; a roll of 5 moves 10 pixels every 64 ms.
            spawnBurst(15 - GameCanvas.rd(0, 30) << 6, 15 - GameCanvas.rd(0, 30) << 6);
        }

    }

    static {
        // A failed load leaves the field null and the exception is ignored.
        try {
            circleImage = Image.createImage("/circle.png");
        } catch (Exception e) {
        }

        try {
            circleIconImage = Image.createImage("/circleImg.png");
        } catch (Exception e) {
        }

        // The trail keeps eight points.
        trailX = new int[8];
        trailY = new int[8];
        trailIndex = 0;
    }
}
