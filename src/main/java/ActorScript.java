/*
 * Runs one scripted battle action per instance, advanced by repeated calls to update, which
 * returns true once the action has finished. The type given to the constructor picks the action:
 * walking a unit along a queued path, waiting a number of calls, centering the camera and then
 * showing a screen, an attack on queued targets, marking a cell, resolving a clash, or applying a
 * skill to targets. Each action moves through its own phase values and waits on shared state of
 * the static world scene, such as atTarget, elapsedTicks and the global effect queue. For attacks,
 * addTarget must fill the parallel queues before the first update, and showDamage also serves as a
 * static helper.
 */
import java.util.Vector;

public final class ActorScript
{

    /**
     * Scene shared by every script; it must be set before any update call.
     */
    public static BattleScene world;
    /**
     * Step within the current action, starting at 0; each action type gives the values its own
     * meaning.
     */
    private byte phase;
    /**
     * Calls counted by the wait and cell-marking actions.
     */
    private byte counter;
    /**
     * Number of calls the wait action (type 1) lasts.
     */
    byte limit;
    Gate skill;
    Unit source;
    Unit target;
    private Unit targets[];
    byte type;
    private boolean done;
    byte cellX;
    byte cellY;
    /**
     * Walk steps, each a byte array whose first entry is a direction: 1 adds to col, 2 adds to
     * row, 3 subtracts from col and 4 subtracts from row; the first walk update consumes them and
     * clears this field.
     */
    Vector steps;
    /**
     * Directions copied from steps; stepIndex is the next one still to walk.
     */
    private byte path[];
    Unit owner;
    Unit focus;
    Dialog request;
    Unit partner;
    private byte stepIndex;
    /**
     * For a walk, 0 makes it center the camera on the owner and make the owner world's active
     * unit.
     */
    byte mode;
    /**
     * Pixels the walking sprite moves per update.
     */
    short speed;
    /**
     * When true, the walk does not re-sort world.units after each update.
     */
    boolean parallel;
    boolean player;
    /**
     * When false, the walk starts moving at once instead of first waiting for the camera.
     */
    boolean waitForCamera;
    Unit leader;
    /**
     * Parallel lists filled by addTarget: index i of actors, outcomes, amounts and hps all
     * describe the same target.
     */
    private Vector queuedActors;
    private Vector queuedOutcomes;
    /**
     * Receives only nonzero effect types, so it can hold fewer entries than queuedActors.
     */
    private Vector queuedEffects;
    private Vector queuedAmounts;
    private Vector queuedHps;
    /**
     * Amount and resulting hp shown over the leader after the hits, used only when leaderHeal is
     * positive.
     */
    byte leaderHeal;
    byte leaderHp;
    boolean critical;
    /**
     * Value of world.elapsedTicks at the start of the current timed wait.
     */
    private long lastTick;
    /**
     * Set when the attack hits should be shown; the next update shows them before its phase step
     * and then clears this.
     */
    private boolean hitsDue;
    public boolean showHealthBar;

    public ActorScript(byte scriptType) {
        phase = 0;
        type = (-1);
        done = false;
        speed = 4;
        parallel = false;
        player = false;
        waitForCamera = true;
        showHealthBar = true;
        type = scriptType;
    }

    /**
     * Type -1 matches no case, so update keeps returning false unless type is changed afterwards.
     */
    public ActorScript() {
        this((byte) (-1));
    }

    /**
     * Advances the action by one step and returns done. Types 0 and 3 do nothing further once
     * done; the other types run their final step again if called after finishing.
     */
    public final boolean update()
    {
        switch(type)
        {
        default:
            break;

        // Walk: phase 0 builds the path, phase 1 waits for the camera, and phase 2 moves the owner
        // one cell at a time until the path is used up.
        case 0:
            if(done)
                break;
            if(phase == 0)
            {
                // Only the first byte of each step is kept, and steps is dropped so the path is
                // built just once.
                path = new byte[steps.size()];
                for(int i = 0; i < path.length; i++)
                {
                    byte point[] = (byte[])steps.elementAt(i);
                    path[i] = point[0];
                }

                steps = null;
                owner.setState((byte)1);
                // A player walk blocks world actions until the last cell is reached.
                if(player)
                    world.actionsEnabled = false;
                // Without the camera wait, finishMove sets phase 2 now and movement begins on the
                // next update.
                if(!waitForCamera)
                {
                    finishMove();
                    break;
                }
                // Only mode 0 moves the camera, yet phase 1 still waits for world.atTarget in
                // every mode.
                if(mode == 0)
                    world.centerOn(owner.col, owner.row);
                phase = 1;
                break;
            }
            if(phase == 1)
            {
                if(world.atTarget)
                    finishMove();
                break;
            }
            // walk the owner toward the next cell of the path by `speed` pixels per tick
            if(stepIndex < path.length)
            {
                // The destination is the owner's cell plus one step in the current direction;
                // owner.col and row change only once the sprite arrives there.
                byte dstX = owner.col;
                byte dstY = owner.row;
                byte curDir = path[stepIndex];
                // Looks ahead for the first later direction that differs from the current one, to
                // choose facing while moving vertically; if none differs, nextDir equals curDir
                // and vertical moves keep the current facing.
                byte nextDir = curDir;
                for(int i = stepIndex; i < path.length; i++)
                    if(path[i] != curDir)
                    {
                        nextDir = path[i];
                        break;
                    }

                switch(curDir)
                {
                case 1:
                    dstX++;
                    break;

                case 2:
                    dstY++;
                    break;

                case 3:
                    dstX--;
                    break;

                case 4:
                    dstY--;
                    break;
                }
                // Cells are 16 pixels wide, so cell 3 maps to pixel 48.
                short dstPixelX = (short)(dstX << 4);
                short dstPixelY = (short)(dstY << 4);
                // The horizontal gap is closed before the vertical one; moving left faces 1 and
                // moving right faces 0.
                if(dstPixelX < owner.sprite.offsetX)
                {
                    owner.sprite.facing = 1;
                    owner.sprite.offsetX -= speed;
                    // Clamping stops overshoot so arrival can be tested with equality below.
                    if(owner.sprite.offsetX <= dstPixelX)
                        owner.sprite.offsetX = dstPixelX;
                } else
                if(dstPixelX > owner.sprite.offsetX)
                {
                    owner.sprite.facing = 0;
                    owner.sprite.offsetX += speed;
                    // At speed 4 moving from 30 toward 32, the offset becomes 34 and is clamped
                    // back to 32.
                    if(owner.sprite.offsetX >= dstPixelX)
                        owner.sprite.offsetX = dstPixelX;
                } else
                if(dstPixelY < owner.sprite.offsetY)
                {
                    // A vertical move faces toward the next turn: an upcoming direction 3 faces 1,
                    // an upcoming direction 1 faces 0.
                    if(nextDir == 3)
                        owner.sprite.facing = 1;
                    else
                    if(nextDir == 1)
                        owner.sprite.facing = 0;
                    owner.sprite.offsetY -= speed;
                    if(owner.sprite.offsetY <= dstPixelY)
                        owner.sprite.offsetY = dstPixelY;
                } else
                if(dstPixelY > owner.sprite.offsetY)
                {
                    if(nextDir == 3)
                        owner.sprite.facing = 1;
                    else
                    if(nextDir == 1)
                        owner.sprite.facing = 0;
                    owner.sprite.offsetY += speed;
                    if(owner.sprite.offsetY >= dstPixelY)
                        owner.sprite.offsetY = dstPixelY;
                }
                // Arrival commits the cell and advances to the next direction; otherwise the same
                // cell is continued on the next update.
                if(owner.sprite.offsetX == dstPixelX && owner.sprite.offsetY == dstPixelY)
                {
                    owner.col = dstX;
                    owner.row = dstY;
                    stepIndex++;
                }
            } else
            {
                // The path is used up, or was empty: the owner returns to idle, actions are
                // restored, and the cursor and cell marker follow a player unit or the followed
                // unit.
                owner.state = 0;
                owner.sprite.setAction(owner, (byte)0, true);
                stepIndex = 0;
                if(player)
                    world.actionsEnabled = true;
                if(player || world.followedUnit == owner)
                {
                    world.cursorCol = owner.col;
                    world.cursorRow = owner.row;
                    world.cellMarker.setPosition(owner.col << 4, owner.row << 4);
                }
                // Following ends once the followed unit has arrived.
                if(world.followedUnit == owner)
                    world.followedUnit = null;
                done = true;
            }
            // The drawn position is synced from the offsets on every walk update.
            owner.sprite.setPosition(owner.sprite.offsetX, owner.sprite.offsetY);
            if(!parallel)
                world.units = BattleScene.sortUnits(world.units);
            break;

        // Finishes on the call where the count reaches limit, so a limit of 0 or 1 finishes on the
        // first call and a limit of 3 on the third.
        case 1:
            if(++counter >= limit)
                done = true;
            break;

        // Centers on focus unless focus is null or gameMode is 20, waits for the camera, shows
        // request, then finishes once the canvas shows world again.
        case 2:
            if(phase == 0)
            {
                if(focus != null && world.gameMode != 20)
                    world.centerOn(focus.col, focus.row);
                phase = 1;
                break;
            }
            if(phase == 1)
            {
                if(world.atTarget)
                {
                    BaseScreen.canvas.show(request);
                    phase = 2;
                }
                break;
            }
            if(BaseScreen.canvas.current == world)
                done = true;
            break;

        // Attack: phase 0 sets up, 1 starts the leader animation, 3 waits for it and starts hit
        // effects, 6 waits for those, and 4 and 5 wait for queued effects and time before
        // finishing.
        case 3:
            if(done)
                break;
            // Hits appear at the start of the update after phase 3 or 6 sets hitsDue, just before
            // that update's phase 4 check.
            if(hitsDue)
            {
                if(critical)
                    world.startShake(300, false);
                for(int i = 0; i < queuedActors.size(); i++)
                {
                    Unit victim;
                    // A target in another column turns to face the opposite way from the leader; a
                    // target in the same column keeps its facing.
                    if((victim = (Unit)queuedActors.elementAt(i)).col != leader.col)
                        if(leader.sprite.facing == 0)
                            victim.sprite.facing = 1;
                        else
                            victim.sprite.facing = 0;
                    byte outcome = (Byte)queuedOutcomes.elementAt(i);
                    byte amount = (Byte)queuedAmounts.elementAt(i);
                    byte hpAfter = (Byte)queuedHps.elementAt(i);
                    // Outcome 1 shows the miss image; any other outcome pops the amount and plays
                    // action 2, with a frame delay of 100 for outcome 2 and 400 for the rest.
                    if(outcome != 1)
                    {
                        showDamage(victim, amount, hpAfter, this, false);
                        victim.sprite.setAction(victim, (byte)2, true);
                        if(outcome == 2)
                            victim.sprite.frameDelay = 100;
                        else
                            victim.sprite.frameDelay = 400;
                        victim.sprite.phase = 1;
                        victim.sprite.shakeTicks = 5;
                    } else
                    {
                        // The miss image is centered 8 pixels right of the sprite offset, with its
                        // bottom edge 12 pixels above it.
                        int x = victim.sprite.offsetX + 8;
                        x -= world.missImages.cellWidth >> 1;
                        int y = victim.sprite.offsetY - 12;
                        y -= world.missImages.cellHeight;
                        BattleScene.newSprite(world.missImages, x, y, 0, 0, -1, 0, (byte)6).counter = -2;
                    }
                }

                // The leader's own gain is shown after the targets, and only when leaderHeal is
                // positive.
                if(leaderHeal > 0)
                    showDamage(leader, leaderHeal, leaderHp, this, true);
                hitsDue = false;
            }
            switch(phase)
            {
            default:
                break;

            case 0:
                if(leader.info.kind == 5)
                    if(leader.info.code == 84)
                        ImageCache.loadByType((byte)1);
                    else
                        ImageCache.loadByType((byte)4);
                // The world references set here are cleared again in phase 5.
                world.cursorUnit = leader;
                world.unitBelowLeader = world.pieceAt(leader.col, leader.row + 1);
                leader.state = 0;
                // Every target is reset to state 0; the first one becomes lastUnit and receives
                // the camera.
                for(int i = 0; i < queuedActors.size(); i++)
                {
                    Unit unit;
                    (unit = (Unit)queuedActors.elementAt(i)).state = 0;
                    if(i == 0)
                    {
                        world.lastUnit = unit;
                        world.centerOn(unit.col, unit.row);
                    }
                }

                world.hoverUnit = null;
                lastTick = world.elapsedTicks;
                phase = 1;
                break;

            case 1:
                // Nothing starts until the camera has reached the first target.
                if(world.atTarget)
                {
                    world.actionsEnabled = false;
                    int animType = critical ? 4 : 3;
                    leader.sprite.setAction(leader, (byte)animType, true);
                    leader.sprite.phase = 1;
                    // The leader turns toward each target outside its column in turn, so the last
                    // such target decides the final facing.
                    for(int i = 0; i < queuedActors.size(); i++)
                    {
                        Unit unit;
                        if((unit = (Unit)queuedActors.elementAt(i)).col != leader.col)
                            if(unit.col < leader.col)
                                leader.sprite.facing = 1;
                            else
                                leader.sprite.facing = 0;
                    }

                    if(critical)
                    {
                        world.startScreenFlash(10, DisplayManager.flashColor);
                        // The critical effect is created only when the leader does not have one
                        // yet.
                        if(leader.critEffect == null)
                        {
                            Effect crit;
                            (crit = Effect.create(leader.sprite.offsetX, leader.sprite.offsetY - 8, (byte)41)).setPosition(leader.sprite.offsetX + 8, leader.sprite.offsetY + 16);
                            crit.anchored = true;
                            leader.critEffect = crit;
                        }
                    }
                    // The non-critical 650-tick wait in phase 4 is counted from here.
                    lastTick = world.elapsedTicks;
                    phase = 3;
                }
                break;

            case 3:
            {
                boolean animationDone = false;
                byte frame;
                // The animation counts as finished at its last frame, or once the sprite phase has
                // dropped to 0.
                if((frame = leader.sprite.currentFrame()) >= 0)
                {
                    if(leader.sprite.frameCount() - 1 == frame)
                        animationDone = true;
                    else
                    if(leader.sprite.phase == 0)
                        animationDone = true;
                } else
                if(leader.sprite.phase == 0)
                    animationDone = true;
                if(animationDone)
                {
                    // With no queued effects, the hits are shown at once.
                    if(queuedEffects.size() == 0)
                    {
                        if(!hitsDue)
                            hitsDue = true;
                        phase = 4;
                        break;
                    }
                    // Creates one hit effect per target, placed the same way relative to each
                    // target's sprite; effect entry i is used for target i.
                    for(int i = 0; i < queuedActors.size(); i++)
                    {
                        Unit unit = (Unit)queuedActors.elementAt(i);
                        byte effectType;
                        ImageCache.loadByType(effectType = ((Byte)queuedEffects.elementAt(i)).byteValue());
                        Effect effect;
                        int duration = (effect = Effect.create(unit.sprite.offsetX, unit.sprite.offsetY, (byte)0)).animationFor(effectType, critical);
                        effect.stopAtEnd = true;
                        effect.setAnimation(duration);
                        effect.phase = 1;
                        effect.setPosition(unit.sprite.offsetX + 8, unit.sprite.offsetY + 16);
                        effect.anchored = true;
                        unit.hitEffect = effect;
                    }

                    phase = 6;
                }
                break;
            }

            case 4:
                // Waits until the leader's sprite phase is 0 or below and, for a critical hit,
                // until the global queue is empty; otherwise until 650 ticks have passed since the
                // animation began.
                if(critical && BattleScene.globalQueue.size() != 0 || leader.sprite.phase > 0 || !critical && world.elapsedTicks - lastTick < 650L)
                    break;
                lastTick = world.elapsedTicks;
                leader.sprite.setAction(leader, (byte)0, true);
                leader.sprite.phase = -1;
                phase = 5;
                lastTick = world.elapsedTicks;
                break;

            case 5:
                // Finishes once the global queue is empty and 150 ticks have passed since the
                // leader went idle, resuming the canvas and clearing the world references.
                if(BattleScene.globalQueue.size() == 0 && world.elapsedTicks - lastTick >= 150L)
                {
                    BaseScreen.canvas.resume();
                    world.cursorUnit = null;
                    world.lastUnit = null;
                    world.unitBelowLeader = null;
                    done = true;
                }
                break;

            case 6:
            {
                // The wait ends as soon as any one target has no hit effect, or its effect is on
                // its last frame or back at phase 0.
                boolean effectsDone = false;
                for(int i = 0; i < queuedActors.size(); i++)
                {
                    Unit unit;
                    if((unit = (Unit)queuedActors.elementAt(i)).hitEffect == null)
                    {
                        effectsDone = true;
                        break;
                    }
                    byte frame;
                    if((frame = unit.hitEffect.currentFrame()) >= 0)
                    {
                        if(unit.hitEffect.frameCount() - 1 == frame)
                            effectsDone = true;
                        else
                        if(unit.hitEffect.phase == 0)
                            effectsDone = true;
                    } else
                    if(unit.hitEffect.phase == 0)
                        effectsDone = true;
                }

                if(effectsDone)
                {
                    if(!hitsDue)
                        hitsDue = true;
                    phase = 4;
                }
                break;
            }
            }
            break;

        case 4:
            // The counter starts at 0, so this runs on the first call, marking the cell and adding
            // effect 40 at the cell's pixel corner.
            if(++counter >= 1)
            {
                world.setCell(cellX, cellY);
                Effect effect = Effect.create(cellX << 4, cellY << 4, (byte)40);
                BattleScene.effectList.addElement(effect);
                done = true;
            }
            break;

        case 6:
            // Clash resolution completes in a single call.
            world.resolveClash(leader, partner);
            done = true;
            break;

        case 7:
            // Skill use: phase 0 picks targets, 1 waits for the camera plus 300 ticks, 2 starts
            // the source animation, 3 applies the gain, 4 waits for the global queue, and 5
            // finishes.
            switch(phase)
            {
            case 0:
                source.state = 0;
                world.hoverUnit = null;
                world.activeUnit = source;
                world.centerOn(target.col, target.row);
                // Item stat 7 of 0 means a single target, with a critical roll succeeding when 0
                // to 99 falls below source.stats[5]; otherwise targets in range are collected, the
                // range map is redrawn, and critical keeps its earlier value.
                if(Unit.itemStat(skill, 7) == 0)
                {
                    critical = DisplayManager.random(100) < source.stats[5];
                    targets = new Unit[1];
                    targets[0] = target;
                } else
                {
                    targets = world.findUnitsInRange(target, (byte)(-1), (byte)(-1), (byte)2, skill);
                    world.clearGrid(world.attrMap, 0);
                    source.markRange(world.attrMap, target.col, target.row, (byte)(-1), (byte)(-1), skill);
                }
                lastTick = world.elapsedTicks;
                phase = 1;
                break;

            case 1:
                // lastTick is reset on every update until the camera arrives, so the 300-tick wait
                // counts from arrival.
                if(!world.atTarget)
                {
                    lastTick = world.elapsedTicks;
                    break;
                }
                if(world.elapsedTicks - lastTick >= 300L)
                {
                    world.showRange = false;
                    phase = 2;
                }
                break;

            case 2:
                world.actionsEnabled = false;
                int animType = critical ? 24 : 23;
                source.sprite.setAnimation((int)source.sprite.lookupAnimation(animType));
                source.sprite.phase = 1;
                source.sprite.frameDelay = 400;
                if(critical)
                    world.startScreenFlash(5, DisplayManager.flashColor);
                phase = 3;
                break;

            case 3:
            {
                boolean animationDone = false;
                byte frame;
                if((frame = source.sprite.currentFrame()) >= 0)
                {
                    if(source.sprite.frameCount() - 1 == frame)
                        animationDone = true;
                    else
                    if(source.sprite.phase == 0)
                        animationDone = true;
                } else
                if(source.sprite.phase == 0)
                    animationDone = true;
                if(animationDone)
                {
                    for(int i = 0; i < targets.length; i++)
                    {
                        // Each target gets its own attackValue, capped so hp does not exceed
                        // stats[6]: with hp 18, maximum 20 and a value of 5, only 2 is added.
                        int dmg = Unit.attackValue(source, skill, (Unit)null, critical);
                        if(targets[i].hp + dmg > targets[i].stats[6])
                            dmg = targets[i].stats[6] - targets[i].hp;
                        targets[i].hp += dmg;
                        // A null requestor means the health bar values are always recorded.
                        showDamage(targets[i], (byte)dmg, targets[i].hp, null, true);
                    }

                    phase = 4;
                }
                break;
            }

            case 4:
                if(BattleScene.globalQueue.size() == 0)
                {
                    source.sprite.setAction(source, (byte)0, true);
                    source.sprite.phase = -1;
                    phase = 5;
                }
                break;

            case 5:
                // Item use, the end of the source's action and the end of selection run in this
                // order within one update.
                world.finishItemUse(target);
                source.finishAction();
                world.endSelection();
                done = true;
                break;
            }
            break;
        }
        return done;
    }

    /**
     * Moves the walk into its movement phase; mode 0 also makes the owner world's active unit, and
     * the walk animation starts only when the path has at least one step.
     */
    private final void finishMove()
    {
        if(mode == 0)
            world.activeUnit = owner;
        phase = 2;
        if(path.length > 0)
            owner.sprite.setAction(owner, (byte)1, true);
    }

    /**
     * Appends one target to the parallel queues, creating each list on first use. The hp stored is
     * target.hp at the moment of the call, and it is later passed to showDamage as the value after
     * the change. An effectType of 0 adds nothing to queuedEffects, so if every target uses 0 the
     * list stays empty and phase 3 skips the hit effects.
     */
    public final void addTarget(Unit target, byte outcome, byte amount, byte effectType)
    {
        if(queuedActors == null)
            queuedActors = new Vector();
        queuedActors.addElement(target);
        if(queuedOutcomes == null)
            queuedOutcomes = new Vector();
        queuedOutcomes.addElement(new Byte(outcome));
        if(queuedAmounts == null)
            queuedAmounts = new Vector();
        if(queuedHps == null)
            queuedHps = new Vector();
        queuedAmounts.addElement(new Byte(amount));
        queuedHps.addElement(new Byte(target.hp));
        if(queuedEffects == null)
            queuedEffects = new Vector();
        if(effectType == 0)
            return;
        queuedEffects.addElement(new Byte(effectType));
    }

    // Pops up the amount over the target and, unless the requestor hides health bars, records the hp bar values to animate
    public static Actor showDamage(Unit target, byte amount, byte hp, ActorScript requestor, boolean addVisual)
    {
        // Positive amounts get a plus sign and color 2, and all others color 1: 5 shows as +5,
        // while -3 and 0 show unchanged.
        String text = String.valueOf(amount);
        int color = 1;
        if(amount > 0)
        {
            text = new StringBuffer().append("+").append(text).toString();
            color = 2;
        }
        Actor pop;
        (pop = Actor.create(text, -3, (byte)color)).setPosition(target.sprite.offsetX + 8, target.sprite.offsetY - 12);
        // The bar values are before, after and the stats[6] maximum; hp 7 with amount -3 gives a
        // previous value of 10.
        byte previousHp = (byte)(hp - amount);
        if(requestor == null || requestor.showHealthBar)
        {
            pop.healthBar = new int[3];
            pop.healthBar[0] = previousHp;
            pop.healthBar[1] = hp;
            pop.healthBar[2] = target.stats[6];
        }
        BattleScene.effectList.addElement(pop);
        // addVisual also adds effect 37 at the target's sprite offset.
        if(addVisual)
        {
            Effect effect;
            effect = Effect.create(target.sprite.offsetX, target.sprite.offsetY, (byte)37);
            BattleScene.effectList.addElement(effect);
        }
        return pop;
    }
}
