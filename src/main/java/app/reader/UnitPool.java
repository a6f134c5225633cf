package app.reader;

/**
 * A fixed set of reusable Vehicles (the player's shots). The units in use are linked from
 * head through Entity.next; the free ones wait on a stack.
 */
public final class UnitPool {
    public Entity head;
    private final Vehicle[] free;
    private int freeCount;

    public UnitPool(Vehicle[] units) {
        free = new Vehicle[units.length];
        for (int i = 0; i < units.length; i++) {
            free[i] = units[i];
        }
        freeCount = units.length;
    }

    // Returns null when every unit is in use.
    public Vehicle acquire() {
        if (freeCount == 0) {
            return null;
        }
        Vehicle unit = free[--freeCount];
        free[freeCount] = null;
        unit.next = head;
        head = unit;
        return unit;
    }

    // Unlinks the unit but leaves its next alone, so a walk along the list can go on from it.
    public void release(Vehicle unit) {
        if (head == unit) {
            head = unit.next;
        } else {
            Entity e = head;
            while (e != null && e.next != unit) {
                e = e.next;
            }
            if (e == null) {
                return;
            }
            e.next = unit.next;
        }
        free[freeCount++] = unit;
    }
}
