/**
 * 计数器类
 * 保存一个整数值，可清零和读取
 */
public final class Accumulator {

    /**
     * 当前数值
     */
    private int value;

    /**
     * 重置计数器
     * 将内部值清零，参数不使用
     *
     * @param data 字节数组
     * @param offset 偏移量
     * @param length 长度
     */
    public final void clear(byte[] data, int offset, int length) {
        // The arguments are ignored; only the stored value is reset to zero.
        value = 0;
    }

    /**
     * 获取当前数值
     *
     * @return 当前整数值
     */
    public final int getValue() {
        return value;
    }
}
