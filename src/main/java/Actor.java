/*
 * Carries each level object through its life and keeps the game-wide values shared by all of them
 * in static fields (ammunition, coins, boss bar, dialog, event switch). A caller sets typeId and
 * the spawn fields, calls init(), which runs setType, reset and updateBounds, and then
 * setActive(true); until then update and draw do nothing. Each frame, advance or update sends the
 * actor by category to player, enemy, pickup or carriable logic, which share physics() for motion
 * and chooseAction() for the animation, and draw picks a frame from the action and animTime. The
 * reach predicates, pickUp, drop and takeDamage read or change GameCanvas.player, so that field
 * must be set before they run.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One object of a level: the player, an enemy, a boss, a pickup, a marker, a usable object, a
 * ledge, a carriable object or a door. Positions are 16.16 fixed point (FX) at the centre of the
 * box, angles are FX radians (a full turn is 411776), velocities are FX per 1024 ms.
 */
final class Actor {

    // Actions. The animation of action a is firstAnim + offset(a).
    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int JUMP = 2;
    private static final int ATTACK = 3;
    private static final int DIE = 4;
    /**
     * HANG and CLIMB do not follow DIE; offset maps them to animation offsets 5 and 6, so with
     * firstAnim 10 CLIMB plays animation 16.
     */
    private static final int HANG = 17;
    private static final int CLIMB = 18;

    /**
     * Added to velocity[1] as GRAVITY * dt >> 10 per update: a 100 ms step adds about 97.7 px per
     * 1024 ms, and MAX_FALL caps the result at 640 px per 1024 ms.
     */
    private static final int GRAVITY = 1000 << 16;
    private static final int MAX_FALL = 640 << 16;
    /**
     * Half of a full turn, the heading that points left; PX is one pixel in FX.
     */
    private static final int LEFT = 205888;
    private static final int PX = 65536;

    // Stats of an actor without a stats row.
    private static final int[] NO_STATS = {0, 0, 1, 0, 0, 0, 0};

    /**
     * When false, input, damage, signals, pickups, enemy fire and route motion stop.
     */
    static boolean eventsEnabled = true;
    /**
     * Ammunition for the player's normal shots: each shot takes one, and none is fired at zero.
     */
    static int music;
    static int energy;
    /**
     * Raised by stats[4] on each enemy or boss kill and on each pickup; cleared when the player is
     * initialised.
     */
    static int coins;
    static boolean showBossBar;
    static Actor openDialog;

    /**
     * Passed to spawnBullet as the shot's owner and to onActorSignal.
     */
    int index;
    int typeId;
    /**
     * Layout read here: [0] category, [1] stats row, [2] first animation, [3] emitter, [4] and [5]
     * half width and half height in pixels, [6] hit effect.
     */
    int[] typeData;
    int spawnX, spawnY, spawnGroup, spawnRoute;
    int category;
    /**
     * [0] and [1] are the FX centre, [2] the heading as an FX angle.
     */
    int[] pos = new int[3];
    /**
     * [0] and [1] copy the centre, [2] is zero, [3] and [4] are the FX half width and half height
     * that all overlap and map tests use.
     */
    int[] bounds = new int[5];
    /**
     * [0] is a horizontal push that decays in physics, [1] the vertical speed; speed is the
     * walking speed, added to [0] on x.
     */
    int[] velocity = new int[3];
    int speed;
    /**
     * Read here: [0] walk and [1] jump speed in pixels per 1024 ms, [2] full hp, [3] contact
     * damage, [4] coins paid, [6] spawn limit.
     */
    int[] stats;
    int hp;
    /**
     * 0x1 inactive, 0x2 removed, 0x4 used or carried, 0x10 holds an enemy still; on the player
     * 0x100 blocks signals.
     */
    int flags;
    int group;
    int routeIndex;
    int spawnLimit;
    /**
     * Milliseconds left of the current action's animation; it can go below zero, so tests use <=
     * 0.
     */
    int actionTime;
    int x, y;
    /**
     * Set from outside; the next update turns it into onGround with no vertical speed.
     */
    boolean snapped;
    int[] spawnTransform = new int[3];
    int spawnAngle;

    private int action;
    /**
     * Milliseconds since the action began; draw turns it into a frame index.
     */
    private int animTime;
    private int firstAnim;
    /**
     * [0] is passed to spawnBullet as the bullet kind, [1] is the reload time in ms, [2] the
     * firing range in pixels.
     */
    private int[] emitter;
    private int fireTime;
    /**
     * The player's time without damage after a hit, in ms; draw also uses it to blink.
     */
    private int hurtTime;
    /**
     * Each point holds an FX position in [0] and [1]; the last point's [3] is read as the route
     * length, the upper limit of routeDist.
     */
    private int[][] route;
    private int routeDist;
    private int routeDir;
    private boolean spawnedOnRoute;
    private boolean onGround;
    private boolean dying;
    private boolean controllable;
    private int controlMode;
    private int drawLayer;
    private Actor carried;
    private boolean walking;
    private int targetX, targetY;
    private boolean signalled;

    /**
     * Starts inactive and with NO_STATS, so hp and the stats can be read before setType runs.
     */
    Actor(int category) {
        this.category = category;
        stats = NO_STATS;
        flags = 0x1;
    }

    /**
     * Needs typeId and the spawn fields set first; the actor stays inactive until setActive(true).
     */
    void init() {
        setType(typeId);
        group = spawnGroup;
        routeIndex = spawnRoute;
        pos[0] = spawnX << 16;
        pos[1] = spawnY << 16;
        pos[2] = 0;
        spawnTransform[0] = pos[0];
        spawnTransform[1] = pos[1];
        spawnTransform[2] = 0;
        spawnAngle = 0;
        // Cleared before reset(), whose mask then keeps only the inactive bit.
        flags = 0x1;
        reset();
        updateBounds();
        // The player's init also resets the static game values that every actor shares.
        if (category == 0) {
            energy = 2000 << 16;
            coins = 0;
            showBossBar = false;
            openDialog = null;
            controllable = true;
            controlMode = 0;
            drawLayer = 1;
        }
    }

    void dispose() {
        route = null;
        carried = null;
    }

    void setType(int t) {
        typeId = t;
        typeData = GameCanvas.objectTypes[t];
        // The category from the table replaces the one given to the constructor.
        category = typeData[0];
        int k = typeData[1];
        // A stats row out of range falls back to NO_STATS.
        int[] s = k >= 0 && k < GameCanvas.actorStats.length ? GameCanvas.actorStats[k] : NO_STATS;
        if (s[2] <= 0) {
            // The shared row stays untouched; drawGame divides by [2].
            int[] copy = new int[7];
            System.arraycopy(s, 0, copy, 0, 7);
            copy[2] = 1;
            s = copy;
        }
        stats = s;
        int e = typeData[3];
        emitter = e >= 0 && e < GameCanvas.emitters.length ? GameCanvas.emitters[e] : null;
        firstAnim = typeData[2];
        // Half sizes are stored in pixels in the table and converted to FX here.
        bounds[3] = typeData[4] << 16;
        bounds[4] = typeData[5] << 16;
        spawnLimit = stats[6];
    }

    /**
     * Gives back full hp, clears every timer and the carry, and turns the actor to spawnAngle.
     */
    void reset() {
        hp = stats[2];
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        action = IDLE;
        animTime = 0;
        actionTime = 0;
        fireTime = 0;
        hurtTime = 0;
        dying = false;
        carried = null;
        walking = false;
        signalled = false;
        pos[2] = spawnAngle;
        int[][] r = null;
        if (routeIndex >= 0 && routeIndex < GameCanvas.routes.length) {
            r = GameCanvas.routes[routeIndex];
        }
        // A route with fewer than two points counts as none.
        route = r != null && r.length >= 2 ? r : null;
        routeDist = 0;
        routeDir = 1;
        spawnedOnRoute = false;
        // Keeps only the inactive bit, so removed, used and every other flag is cleared.
        flags &= 0x1;
    }

    /**
     * Puts the actor on the first point and faces it along the route; a one-point route sets the
     * position but leaves route null, so physics moves it instead. Clearing bits 0 and 1 makes it
     * active at once.
     */
    void spawnOnRoute(int[][] r) {
        route = r.length >= 2 ? r : null;
        routeDist = 0;
        routeDir = 1;
        spawnedOnRoute = true;
        if (r.length > 0) {
            pos[0] = r[0][0];
            pos[1] = r[0][1];
        }
        if (route != null) {
            int a = GameCanvas.getRouteAngle(route, 0, 0);
            // MIN_VALUE is the answer meaning there is no angle, so the old heading stays.
            if (a != Integer.MIN_VALUE) {
                pos[2] = GameCanvas.wrapAngle(a);
            }
        }
        flags &= ~3;
        updateBounds();
    }

    /**
     * Only the inactive bit changes, so a removed actor stays inactive; hiding a boss also hides
     * its bar.
     */
    void setActive(boolean on) {
        if (on) {
            flags &= ~0x1;
        } else {
            flags |= 0x1;
            if (category == 15) {
                showBossBar = false;
            }
        }
    }

    boolean isActive() {
        return (flags & 3) == 0;
    }

    /**
     * The first call activates the actor. A later call on an active, unused object of category 7
     * marks it used, plays WALK and signals, once, since 0x4 then blocks it.
     */
    void activate() {
        if (!isActive()) {
            setActive(true);
        } else if (category == 7 && (flags & 0x4) == 0) {
            flags |= 0x4;
            setAction(WALK);
            signal();
        }
    }

    boolean isRemoved() {
        return (flags & 2) != 0;
    }

    boolean isDead() {
        return dying;
    }

    void setAction(int a) {
        action = a;
        animTime = 0;
        actionTime = actionDuration(a);
    }

    /**
     * With no table or an index out of range the length is 0, so the action counts as finished at
     * once.
     */
    int actionDuration(int a) {
        int anim = firstAnim + offset(a);
        short[] delays = GameCanvas.animDurations;
        return delays != null && anim >= 0 && anim < delays.length ? delays[anim] : 0;
    }

    private static int offset(int a) {
        if (a == HANG) {
            return 5;
        }
        if (a == CLIMB) {
            return 6;
        }
        return a >= 0 && a <= DIE ? a : 0;
    }

    void setHeading(int angle) {
        pos[2] = GameCanvas.wrapAngle(angle);
    }

    void setPosition(int px, int py) {
        pos[0] = px << 16;
        pos[1] = py << 16;
        resetMotion();
        updateBounds();
    }

    void moveTo(int fx, int fy) {
        pos[0] = fx;
        pos[1] = fy;
        updateBounds();
    }

    void resetMotion() {
        velocity[0] = 0;
        velocity[1] = 0;
        speed = 0;
        onGround = false;
    }

    /**
     * The shift floors, so an FX x of -0.5 px gives -1.
     */
    void updateBounds() {
        x = pos[0] >> 16;
        y = pos[1] >> 16;
        bounds[0] = pos[0];
        bounds[1] = pos[1];
        bounds[2] = 0;
    }

    /**
     * Strict comparisons: boxes that only share an edge do not meet, for example x 92..108 against
     * a box whose left edge is at 108.
     */
    boolean intersects(int x, int y, int hw, int hh) {
        return pos[0] - bounds[3] < x + hw && x - hw < pos[0] + bounds[3]
                && pos[1] - bounds[4] < y + hh && y - hh < pos[1] + bounds[4];
    }

    private boolean overlaps(Actor a) {
        return intersects(a.pos[0], a.pos[1], a.bounds[3], a.bounds[4]);
    }

    // The camera's own test.
    private boolean facingLeft() {
        // Left means strictly between a quarter turn and three quarters; LEFT (205888) is inside,
        // 0 is not.
        return pos[2] > 102944 && pos[2] < 308832;
    }

    // Heading towards an FX point; the old heading when the point is this actor's centre.
    private int angleTo(int fx, int fy) {
        // MIN_VALUE comes back when the point is the centre itself.
        int a = GameCanvas.atan2Fixed(fx - pos[0], fy - pos[1]);
        return a == Integer.MIN_VALUE ? pos[2] : GameCanvas.wrapAngle(a);
    }

    boolean isHanging() {
        return action == HANG || action == CLIMB;
    }

    void stopHanging() {
        if (isHanging()) {
            setAction(IDLE);
        }
    }

    boolean isCarrying() {
        return carried != null;
    }

    /**
     * The carried object's bottom is lined up with this actor's bottom: with half heights 16 and 8
     * its centre is 8 px below this centre. Unless atFeet, it goes one width ahead in the facing
     * direction, but stays at the feet when that area is blocked.
     */
    void drop(boolean atFeet) {
        Actor c = carried;
        if (c == null) {
            return;
        }
        int fx = pos[0];
        int fy = pos[1] + bounds[4] - c.bounds[4];
        if (!atFeet) {
            int ahead = bounds[3] + c.bounds[3];
            int ax = facingLeft() ? fx - ahead : fx + ahead;
            if (!GameCanvas.isAreaBlocked(ax, fy, c.bounds[3], c.bounds[4])) {
                fx = ax;
            }
        }
        c.moveTo(fx, fy);
        // Clearing 0x4 lets update make it fall again.
        c.flags &= ~0x4;
        carried = null;
    }

    void setDrawLayer(int layer) {
        drawLayer = layer;
    }

    void setControlMode(int mode) {
        controlMode = mode;
        // Nothing else gives control back after mode 0.
        if (mode == 0) {
            controllable = true;
        }
    }

    void setControllable(boolean on) {
        controllable = on;
    }

    // Common part of the four reach predicates.
    private boolean reachable(int cat) {
        // The player must be active, alive, controllable and in control mode 0.
        Actor p = GameCanvas.player;
        return category == cat && isActive() && p.isActive() && !p.dying && p.controllable
                && p.controlMode == 0;
    }

    boolean canUseObject() {
        return reachable(7) && (flags & 0x4) == 0 && overlaps(GameCanvas.player);
    }

    /**
     * The player must be in the air, not rising, empty-handed and facing the ledge. Its top must
     * be within 12 px of the point vertically and its front edge within 12 px horizontally: a
     * ledge at y 100 and a player centre at 117 with half height 16 gives a top at 101, 1 px off.
     */
    boolean canGrabLedge() {
        if (!reachable(9)) {
            return false;
        }
        Actor p = GameCanvas.player;
        if (p.onGround || p.velocity[1] < 0 || p.carried != null) {
            return false;
        }
        // 19: the player hangs left of the point and faces right; 20 is the mirror image.
        boolean left = typeId == 20;
        if (p.facingLeft() != left) {
            return false;
        }
        int edge = left ? p.pos[0] - p.bounds[3] : p.pos[0] + p.bounds[3];
        return Math.abs(p.pos[1] - p.bounds[4] - pos[1]) <= 12 * PX
                && Math.abs(edge - pos[0]) <= 12 * PX;
    }

    boolean canPickUp() {
        Actor p = GameCanvas.player;
        return reachable(10) && (flags & 0x4) == 0 && overlaps(p) && p.onGround
                && p.carried == null;
    }

    boolean canEnterDoor() {
        Actor p = GameCanvas.player;
        return reachable(17) && overlaps(p) && p.onGround;
    }

    void pickUp(Actor t) {
        // Only a free carriable object is taken, and only when nothing is held; its velocity is
        // zeroed so it does not carry old motion.
        if (t.category == 10 && (t.flags & 0x4) == 0 && carried == null) {
            carried = t;
            t.flags |= 0x4;
            t.velocity[0] = 0;
            t.velocity[1] = 0;
        }
    }

    void enterDoor() {
        if (category == 17) {
            signal();
        }
    }

    int getHitEffect() {
        return typeData[6];
    }

    /**
     * Takes pixels; updatePlayer walks only on x towards targetX, and finishWalk sets both
     * coordinates at once.
     */
    void walkTo(int px, int py) {
        targetX = px;
        targetY = py;
        walking = true;
    }

    boolean isWalking() {
        return walking;
    }

    void finishWalk() {
        walking = false;
        setPosition(targetX, targetY);
    }

    // Tells the scripts about a death, a use or a door, once per life and never in survival.
    private void signal() {
        if (signalled || !eventsEnabled || (GameCanvas.player.flags & 0x100) != 0) {
            return;
        }
        // Set before the call, so a signal raised again while onActorSignal runs is dropped.
        signalled = true;
        GameCanvas.onActorSignal(index);
    }

    /**
     * shot holds the FX start in [0] and [1] and the owner in [5], to is the FX end; on a hit out
     * gets the entry point. Dying actors cannot be hit.
     */
    boolean hitByProjectile(int[] shot, int[] to, int[] out) {
        if (dying) {
            return false;
        }
        // Player shots hit enemies and bosses; all other shots hit the player.
        if (shot[5] == 0 ? category != 1 && category != 15 : category != 0) {
            return false;
        }
        // Slab method; t is the FX fraction of the segment.
        long tIn = 0;
        long tOut = PX;
        // From the test: shot 80 to 144 on both axes against box 92..108 gives d 64, lo 12, hi 28,
        // so t1 0.1875 and t2 0.4375 in FX; tIn 0.1875 puts the entry at 92.
        for (int a = 0; a < 2; a++) {
            long d = (long) to[a] - shot[a];
            long lo = (long) pos[a] - bounds[3 + a] - shot[a];
            long hi = (long) pos[a] + bounds[3 + a] - shot[a];
            // A shot parallel to this axis hits only when its start lies strictly inside the box
            // on it.
            if (d == 0) {
                if (lo >= 0 || hi <= 0) {
                    return false;
                }
                continue;
            }
            long t1 = (lo << 16) / d;
            long t2 = (hi << 16) / d;
            if (t1 > t2) {
                long t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > tIn) {
                tIn = t1;
            }
            if (t2 < tOut) {
                tOut = t2;
            }
            // A shot that ends on the near edge gives tIn = tOut = 65536 and misses; a shot that
            // starts inside keeps tIn 0, so its entry point is its start.
            if (tIn >= tOut) {
                return false;
            }
        }
        // shot and out are the same array: compute both coordinates first.
        int ex = (int) (shot[0] + (((long) to[0] - shot[0]) * tIn >> 16));
        int ey = (int) (shot[1] + (((long) to[1] - shot[1]) * tIn >> 16));
        out[0] = ex;
        out[1] = ey;
        return true;
    }

    void takeDamage(int n) {
        // Ignored for n <= 0, while dying, inactive or removed, with events off, and for the
        // player while hurtTime runs; enemies have no such pause.
        if (n <= 0 || dying || (flags & 3) != 0 || !eventsEnabled || category == 0 && hurtTime > 0) {
            return;
        }
        // Read before hp changes, since setAction below changes the action.
        boolean hanging = category == 0 && isHanging();
        hp -= n;
        if (hp <= 0) {
            hp = 0;
            dying = true;
            speed = 0;
            setAction(DIE);
            if (category == 1 || category == 15) {
                // Paid once per life, since dying blocks every later hit.
                coins += stats[4];
            }
        } else if (category == 0) {
            // In the test a second hit 999 ms later is still ignored.
            hurtTime = 1000;
            if (hanging) {
                setAction(IDLE);
            }
        }
        // GameCanvas then ends mode 1.
        if (hanging) {
            GameCanvas.endHang();
        }
    }

    void advance(int ms) {
        while (ms > 0) {
            // Steps of at most 100 ms bound the motion per physics call: 250 ms runs as 100, 100
            // and 50.
            int step = Math.min(ms, 100);
            update(step);
            ms -= step;
        }
    }

    void update(int dt) {
        // Inactive or removed actors are frozen, timers included.
        if ((flags & 3) != 0) {
            return;
        }
        animTime += dt;
        if (actionTime > 0) {
            actionTime -= dt;
        }
        if (fireTime > 0) {
            fireTime -= dt;
        }
        if (hurtTime > 0) {
            hurtTime -= dt;
        }
        // Just put onto the ground by alignPlayerToActor.
        if (snapped) {
            onGround = true;
            velocity[1] = 0;
            snapped = false;
        }
        switch (category) {
            case 0:
                updatePlayer(dt);
                break;
            case 1:
            case 15:
                updateEnemy(dt);
                break;
            case 2:
                updatePickup();
                break;
            case 10:
                // Nobody carries it: it falls.
                if ((flags & 0x4) == 0) {
                    physics(dt);
                }
                break;
            default:
                break;
        }
        updateBounds();
    }

    private void updatePlayer(int dt) {
        // Falls until DIE has played, then becomes inactive and removed; dying is cleared, so
        // isDead turns false.
        if (dying) {
            physics(dt);
            if (actionTime <= 0) {
                dying = false;
                flags |= 0x3;
            }
            return;
        }
        // Hanging runs no physics, so the player stays where it was placed.
        if (action == HANG) {
            return;
        }
        if (action == CLIMB) {
            if (actionTime <= 0 && eventsEnabled) {
                // alignPlayerToActor indexes the mode's actor, which exists only in mode 1.
                if (GameCanvas.gameMode == 1) {
                    GameCanvas.alignPlayerToActor();
                } else {
                    setAction(IDLE);
                }
            }
            return;
        }
        if (controlMode == 6) {
            updateTurret();
            return;
        }
        int mode = GameCanvas.gameMode;
        int walkSpeed = stats[0] << 16;
        if (walking) {
            int d = (targetX << 16) - pos[0];
            // Arrives when the distance left is no more than one step's travel: walk 96 and dt 100
            // give about 9.4 px.
            if (Math.abs(d) <= (int) ((long) walkSpeed * dt >> 10)) {
                pos[0] = targetX << 16;
                walking = false;
                speed = 0;
            } else {
                speed = d < 0 ? -walkSpeed : walkSpeed;
                pos[2] = d < 0 ? LEFT : 0;
            }
        } else if (eventsEnabled && controllable && controlMode == 0 && !GameCanvas.letterboxActive
                && mode != 0 && mode != 1) {
            boolean[] keys = GameCanvas.keyStates;
            if (keys[3]) {
                speed = -walkSpeed;
                pos[2] = LEFT;
            } else if (keys[1]) {
                speed = walkSpeed;
                pos[2] = 0;
            } else {
                speed = 0;
            }
            // In mode 5 up enters the door instead.
            if (keys[0] && onGround && mode != 5) {
                // A jump sets the upward speed to stats[1] px per 1024 ms and needs ground.
                velocity[1] = -(stats[1] << 16);
            }
            // In modes 2 and 3 fire uses the object.
            if (keys[4] && mode != 2 && mode != 3) {
                // With something carried, fire throws it ahead instead of shooting.
                if (carried != null) {
                    drop(false);
                } else if (fireTime <= 0 && emitter != null && music > 0) {
                    GameCanvas.spawnBullet(emitter[0], pos[0], pos[1], pos[2], index);
                    music--;
                    fireTime = emitter[1];
                    setAction(ATTACK);
                }
            }
        } else {
            speed = 0;
        }
        physics(dt);
        Actor c = carried;
        // The carried object rides on top, its centre one half height of each above this centre;
        // if it became inactive it is let go.
        if (c != null) {
            if (c.isActive()) {
                c.moveTo(pos[0], pos[1] - bounds[4] - c.bounds[4]);
            } else {
                c.flags &= ~0x4;
                carried = null;
            }
        }
        chooseAction();
    }

    // Control mode 6: the mode-0 turret. No motion; it aims at the cursor and uses no ammunition.
    private void updateTurret() {
        // [0] and [1] are read as the cursor's FX position.
        int[] cursor = GameCanvas.buffer;
        speed = 0;
        velocity[0] = 0;
        velocity[1] = 0;
        pos[2] = cursor[0] < pos[0] ? LEFT : 0;
        if (eventsEnabled && GameCanvas.keyStates[4] && fireTime <= 0 && emitter != null) {
            GameCanvas.spawnBullet(emitter[0], pos[0], pos[1], angleTo(cursor[0], cursor[1]), index);
            fireTime = emitter[1];
            setAction(ATTACK);
        } else if (action == ATTACK && actionTime <= 0) {
            setAction(IDLE);
        }
    }

    private void updateEnemy(int dt) {
        if (spawnedOnRoute) {
            // Keeps mode 0 running while this spawn lives.
            GameCanvas.spawnAlive = true;
        }
        // The bar shows while a living boss updates.
        if (category == 15) {
            showBossBar = !dying;
        }
        if (dying) {
            if (route == null) {
                physics(dt);
            }
            if (actionTime <= 0) {
                dying = false;
                flags |= 0x3;
                if (category == 15) {
                    showBossBar = false;
                }
                signal();
            }
            return;
        }
        boolean idle = GameCanvas.letterboxActive || !eventsEnabled;
        // idle stops everything; 0x10 only stops motion, so the actor can still fire and hurt by
        // contact.
        boolean still = idle || (flags & 0x10) != 0;
        // On a route the route sets the position and gravity is not used.
        if (route != null) {
            velocity[0] = 0;
            velocity[1] = 0;
            onGround = true;
            if (still) {
                speed = 0;
            } else if (followRoute(dt)) {
                return;
            }
        } else {
            int walkSpeed = stats[0] << 16;
            speed = still ? 0 : facingLeft() ? -walkSpeed : walkSpeed;
            boolean wall = physics(dt);
            if (!still && onGround) {
                // Turns around at a wall, or when the 1 px box one pixel past the front edge and
                // two below the feet is free, which stops it at a ledge.
                int front = facingLeft() ? pos[0] - bounds[3] - PX : pos[0] + bounds[3] + PX;
                if (wall || !GameCanvas.isAreaBlocked(front, pos[1] + bounds[4] + 2 * PX, PX, PX)) {
                    pos[2] = facingLeft() ? 0 : LEFT;
                }
            }
        }
        if (!idle) {
            Actor p = GameCanvas.player;
            // Fires when reloaded, the player is alive, within emitter[2] px, and
            // GameCanvas.moveWithCollision from here to the player returns false.
            if (emitter != null && fireTime <= 0 && p.isActive() && !p.dying
                    && GameCanvas.approxHypot(p.pos[0] - pos[0], p.pos[1] - pos[1]) <= emitter[2] << 16
                    && !GameCanvas.moveWithCollision(pos, p.pos, null)) {
                GameCanvas.spawnBullet(emitter[0], pos[0], pos[1], angleTo(p.pos[0], p.pos[1]), index);
                // With no reload time in the emitter, 1000 ms is used.
                fireTime = emitter[1] > 0 ? emitter[1] : 1000;
                setAction(ATTACK);
            }
            // Contact damage is tried every update; the player's hurtTime limits it to once per
            // 1000 ms.
            if (stats[3] > 0 && overlaps(p)) {
                p.takeDamage(stats[3]);
            }
        }
        chooseAction();
    }

    // Moves along the route, back and forth. True when a mode-0 spawn reached the end and left.
    private boolean followRoute(int dt) {
        int[][] r = route;
        int end = r[r.length - 1][3];
        speed = routeDir * (stats[0] << 16);
        routeDist = Math.max(0, Math.min(end, routeDist + (int) ((long) speed * dt >> 10)));
        if (routeDir > 0 && routeDist == end) {
            if (spawnedOnRoute) {
                // A mode-0 spawn that gets through hurts the player and leaves.
                GameCanvas.player.takeDamage(stats[3]);
                flags |= 0x3;
                return true;
            }
            routeDir = -1;
        } else if (routeDir < 0 && routeDist == 0) {
            routeDir = 1;
        }
        GameCanvas.moveAlongRoute(pos, r, routeDist);
        int a = GameCanvas.getRouteAngle(r, routeDist, 0);
        if (a != Integer.MIN_VALUE) {
            // Going back, the heading is turned by a half turn.
            pos[2] = GameCanvas.wrapAngle(routeDir < 0 ? a + LEFT : a);
        }
        return false;
    }

    private void updatePickup() {
        Actor p = GameCanvas.player;
        // Removed on the first touch by a living player, so it is counted once.
        if (eventsEnabled && p.isActive() && !p.dying && overlaps(p)) {
            flags |= 0x3;
            coins += stats[4];
            // GameCanvas counts the totals into [2] and [4].
            if (typeId == 33) {
                GameCanvas.levelStats[1]++;
            } else if (typeId == 34) {
                GameCanvas.levelStats[3]++;
            }
        }
    }

    // DIE, HANG, CLIMB and a running ATTACK stay; otherwise JUMP, WALK or IDLE.
    private void chooseAction() {
        if (action == DIE || action == HANG || action == CLIMB || action == ATTACK && actionTime > 0) {
            return;
        }
        // Order: in the air means JUMP, a walking speed means WALK, otherwise IDLE.
        int a = !onGround ? JUMP : speed != 0 ? WALK : IDLE;
        if (a != action) {
            setAction(a);
        }
    }

    /**
     * Gravity, knockback and a move through the map, x first, then y. Returns true when a wall
     * stopped the move on x.
     */
    private boolean physics(int dt) {
        // Gravity first, capped at MAX_FALL.
        velocity[1] = (int) Math.min(MAX_FALL, velocity[1] + ((long) GRAVITY * dt >> 10));
        // The push shrinks linearly: dt 100 removes 40 percent, and any dt of 250 or more clears
        // it.
        velocity[0] -= (int) ((long) velocity[0] * Math.min(dt, 250) / 250);
        int dx = (int) (((long) speed + velocity[0]) * dt >> 10);
        int dy = (int) ((long) velocity[1] * dt >> 10);
        // Sub-steps of at most half a cell, so no thin wall is skipped.
        int s = Math.max(PX, Math.min(GameCanvas.tileWidth, GameCanvas.tileHeight) / 2);
        boolean wall = false;
        while (dx != 0) {
            int step = Math.max(-s, Math.min(s, dx));
            if (!blocked(pos[0] + step, pos[1])) {
                pos[0] += step;
            } else if (onGround && !blocked(pos[0] + step, pos[1] - Math.abs(step) - PX)) {
                // Climbs a diagonal tile.
                pos[0] += step;
                pos[1] -= Math.abs(step) + PX;
            } else {
                // Stops at the wall after closing the gap, and ends the x move.
                approach(0, step);
                velocity[0] = 0;
                wall = true;
                break;
            }
            dx -= step;
        }
        while (dy != 0) {
            int step = Math.max(-s, Math.min(s, dy));
            if (!blocked(pos[0], pos[1] + step)) {
                pos[1] += step;
                dy -= step;
            } else {
                approach(1, step);
                velocity[1] = 0;
                break;
            }
        }
        // On the ground when not rising and a box 1 px lower is blocked.
        onGround = velocity[1] >= 0 && blocked(pos[0], pos[1] + PX);
        return wall;
    }

    // Halves a blocked sub-step up to 8 times, keeping each half that is free.
    private void approach(int axis, int step) {
        // A blocked 8 px step tries 4, 2, 1 px and so on down to 1/32 px, so the actor stops close
        // to the contact point.
        for (int i = 0; i < 8 && (step /= 2) != 0; i++) {
            int nx = axis == 0 ? pos[0] + step : pos[0];
            int ny = axis == 1 ? pos[1] + step : pos[1];
            if (!blocked(nx, ny)) {
                pos[axis] += step;
            }
        }
    }

    private boolean blocked(int cx, int cy) {
        return GameCanvas.isAreaBlocked(cx, cy, bounds[3], bounds[4]);
    }

    void draw(Graphics g) {
        if ((flags & 3) != 0) {
            return;
        }
        // Markers, ledges and the other categories not listed here are not drawn.
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 10:
            case 15:
            case 17:
                break;
            default:
                return;
        }
        // The player blinks while it cannot be hurt.
        if (hurtTime > 0 && (hurtTime / 100) % 2 == 1) {
            return;
        }
        int anim = firstAnim + offset(action);
        short[][][] sheets = GameCanvas.spriteFrames;
        if (anim < 0 || anim >= sheets.length || anim >= GameCanvas.animDurations.length) {
            return;
        }
        short[][] dirs = sheets[anim];
        if (dirs.length == 0) {
            return;
        }
        // The heading chooses one of the animation's direction sets.
        short[] fr = dirs[GameCanvas.angleToIndex(pos[2], dirs.length, false)];
        int d = GameCanvas.animDurations[anim];
        int n = fr.length;
        if (n == 0) {
            return;
        }
        // Four frames over 400 ms at animTime 250 give frame 2; a duration of 0 or less holds
        // frame 0.
        int i = d <= 0 ? 0 : (int) ((long) animTime * n / d);
        // ATTACK, DIE and CLIMB play once and hold their last frame.
        i = action == ATTACK || action == DIE || action == CLIMB ? Math.min(i, n - 1) : i % n;
        if (fr[i] >= 0) {
            GameCanvas.drawAt(g, fr[i], x, y);
        }
    }
}
