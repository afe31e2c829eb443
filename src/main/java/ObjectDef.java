/*
 * Loads item definitions from a data stream into a static registry indexed by typeId, and stores
 * sprite and palette byte blocks in tables keyed by a byte index. Definitions answer flag-bit,
 * consumable and equip-type checks. The static helpers search a unit's items for the first usable
 * skill matching a flag or a category-11 level, and applyWeaponFor uses them to pick a skill for
 * the target from the user's weapon before calling Unit.useItem.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public final class ObjectDef
{

    public static int cellWidth = 12;
    public static int cellHeight = 12;
    public byte weaponStats[];
    public byte baseStats[];
    /**
     * Holds 127 slots, so valid typeIds run from 0 to 126; a later read of the same id replaces
     * the earlier definition.
     */
    public static ObjectDef registry[] = new ObjectDef[127];
    public byte typeId;
    public byte category;
    public String name;
    public String description;
    public byte maxUses;
    public short price;
    public byte level;
    public byte weight;
    public byte power;
    public byte defense;
    private byte equipTypes[];
    public byte slot;
    public byte element;
    /**
     * 32 flag bits read as one int; hasFlag tests them by bit position.
     */
    private int bitFlags;
    private static Hashtable spriteData = new Hashtable();
    private static Hashtable paletteData = new Hashtable();

    public static ObjectDef forId(byte index) {
        return registry[index];
    }

    public ObjectDef() {
        name = "";
        description = "";
    }

    /**
     * Bit 18 tests mask 0x40000; Java takes the shift count mod 32, so bits above 31 wrap around.
     */
    public final boolean hasFlag(int bit)
    {
        if((bitFlags & 1 << bit) != 0)
            return true;
        return false;
    }

    public final boolean hasWeaponStats()
    {
        if(weaponStats != null)
            return true;
        return false;
    }

    public final boolean isConsumable()
    {
        return category == 0;
    }

    public final boolean equipsType(byte cls)
    {
        if(equipTypes == null)
            return false;
        for(int i = 0; i < equipTypes.length; i++)
            if(equipTypes[i] == cls)
                return true;

        return false;
    }

    /**
     * Fields are read in a fixed order. A marker byte of 0 is followed by an equip-type list with
     * its own length byte and 9 weapon stats, while any other marker is followed by 6 base stats.
     * On any exception, including a typeId outside 0 to 126, it returns null and leaves the
     * registry unchanged.
     */
    public static ObjectDef read(DataInputStream dis)
    {
        try
        {
            ObjectDef def = new ObjectDef();
            def.typeId = dis.readByte();
            def.category = dis.readByte();
            def.name = DisplayManager.readString(dis);
            def.description = DisplayManager.readString(dis);
            def.maxUses = dis.readByte();
            def.element = dis.readByte();
            def.price = dis.readShort();
            def.level = dis.readByte();
            def.weight = dis.readByte();
            def.power = dis.readByte();
            def.defense = dis.readByte();
            if(dis.readByte() == 0)
            {
                def.equipTypes = new byte[dis.readByte()];
                dis.read(def.equipTypes);
                def.weaponStats = new byte[9];
                dis.read(def.weaponStats);
            } else
            {
                def.baseStats = new byte[6];
                dis.read(def.baseStats);
            }
            def.slot = dis.readByte();
            def.bitFlags = dis.readInt();
            registry[def.typeId] = def;
            return def;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Checked in order, so flag 18 returns 2 even when flag 19 is also set; flag 20 gives 2 on a
     * 15-in-100 roll and 1 the rest of the time.
     */
    public static int priorityOf(ObjectDef def)
    {
        if(def.hasFlag(18))
            return 2;
        if(def.hasFlag(19))
            return 3;
        if(def.hasFlag(20) && DisplayManager.random(100) < 15)
            return 2;
        return 1;
    }

    public static byte[] spriteFor(byte index)
    {
        return (byte[])spriteData.get(new Byte(index));
    }

    /**
     * Reads an index byte, a length byte and that many data bytes, replacing any earlier block at
     * that index; a negative length or a stream error stores nothing.
     */
    public static void readSpriteData(DataInputStream dis)
    {
        try
        {
            byte index = dis.readByte();
            byte data[] = new byte[dis.readByte()];
            dis.read(data);
            spriteData.put(new Byte(index), data);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Prefers the target's first usable skill with flag 23; otherwise weapon stat 6 of 0 or 1
     * picks a level-3 or level-4 category-11 skill. Any other stat value, or a failed search,
     * leaves skill null, and it is passed to useItem all the same.
     */
    public static void applyWeaponFor(Unit user, Unit target) {
        if(user == null || target == null)
            return;
        if(user.weapon == null)
            return;
        Gate skill;
        if((skill = findSkill(target, (byte)23)) == null)
        {
            switch(Unit.itemStat(user.weapon, 6))
            {
            case 0:
                skill = findSkillByType(target, (byte)3);
                break;

            case 1:
                skill = findSkillByType(target, (byte)4);
                break;
            }
        }
        Unit.useItem(target, skill, false);
    }

    /**
     * Returns the first item in list order that passes canUse with 5 and has the flag, or null.
     */
    public static Gate findSkill(Unit source, byte flag) {
        if(source == null)
            return null;
        for(int i = 0; i < source.items.size(); i++)
        {
            Gate skill;
            if(Unit.canUse(source, skill = (Gate)source.items.elementAt(i), (byte)5) && skill.def.hasFlag(flag))
                return skill;
        }

        return null;
    }

    /**
     * Returns the first category-11 item in list order that passes canUse with 5 and whose
     * definition level equals effectType, or null.
     */
    public static Gate findSkillByType(Unit source, byte effectType) {
        if(source == null)
            return null;
        for(int i = 0; i < source.items.size(); i++)
        {
            Gate skill;
            if((skill = (Gate)source.items.elementAt(i)).category() == 11 && Unit.canUse(source, skill, (byte)5) && skill.def.level == effectType)
                return skill;
        }

        return null;
    }

    public static byte[] paletteFor(byte index)
    {
        return (byte[])paletteData.get(new Byte(index));
    }

    /**
     * Uses the same format as readSpriteData but stores into the palette table.
     */
    public static void readPalette(DataInputStream dis)
    {
        try
        {
            byte index = dis.readByte();
            byte data[] = new byte[dis.readByte()];
            dis.read(data);
            paletteData.put(new Byte(index), data);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }
}
