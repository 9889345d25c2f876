/*
 * Keeps a growable array of objects: add appends at size, get reads a position below size, and
 * clear nulls the used slots and resets size. Capacity starts at 25 and grows by growthStep when
 * add needs more room.
 */
package game;

/**
 * 可动态扩容的对象列表
 */
final class ObjectList {
    // 元素存储数组
    private Object[] elements;
    // 当前列表大小
    private int size;
    // 扩容步长
    private int growthStep;

    /**
     * 创建一个空列表（容量参数未使用，初始容量固定为25）
     */
    private ObjectList(ItemMenu menu, int elementCount) {
        this.elements = new Object[25];
        this.growthStep = 10;
    }

    /**
     * 创建一个具有默认初始容量的空列表
     */
    ObjectList(ItemMenu menu) {
        this(menu, 25);
    }

    /**
     * 返回列表中当前元素数量
     */
    public final int size() {
        return this.size;
    }

    /**
     * 将指定元素添加到列表末尾
     */
    public final void add(Object element) {
        int requiredSize = this.size + 1;
        // 确保容量足够
        if (requiredSize > this.elements.length) {
            Object[] oldElements = this.elements;
            int oldCapacity = this.elements.length;
            // With growthStep at 10, capacity goes 25, 35, 45 and so on. The doubling branch runs
            // only when growthStep is not positive, which neither constructor sets.
            int newCapacity = (this.growthStep > 0) ? (oldCapacity + this.growthStep) : (oldCapacity << 1);
            if (newCapacity < requiredSize) {
                newCapacity = requiredSize;
            }
            this.elements = new Object[newCapacity];
            // Only the first size slots hold elements, so only they are copied.
            System.arraycopy(oldElements, 0, this.elements, 0, this.size);
        }
        this.elements[this.size++] = element;
    }

    /**
     * 从列表中移除所有元素
     */
    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.elements[i] = null; // 帮助GC
        }
        this.size = 0;
    }

    /**
     * 返回指定位置的元素
     */
    public final Object get(int index) {
        // Positions from size up to capacity are rejected here. A negative index passes this check
        // and throws from the array access itself.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        }
        return this.elements[index];
    }
}
