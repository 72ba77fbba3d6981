import javax.microedition.lcdui.Graphics;

/**
 * 图形绘制封装类
 * 对 MIDP Graphics 类的包装，封装游戏绘制相关的操作
 * 提供颜色设置、图像绘制、裁剪区域等方法
 */
public final class GraphicsWrapper {

    /**
     * MIDP 的 Graphics 对象，进行实际的绘制操作
     */
    Graphics graphics;

    /**
     * 受保护的构造函数
     */
    protected GraphicsWrapper() {
    }

    /**
     * 绘制图像
     *
     * @param image 要绘制的图像对象
     * @param x 图像绘制的 X 坐标
     * @param y 图像绘制的 Y 坐标
     * @param anchor 锚点参数，指定 x,y 坐标的对齐方式
     */
    public final void drawImage(Image2 image, int x, int y, int anchor) {
        // graphics is assigned in GameCanvas.paint, so it is null until the first paint.
        // image.image must be set.
        graphics.drawImage(image.image, x, y, anchor);
    }

    /**
     * 绘制图像的指定区域
     * 从源图像中提取一个矩形区域，然后进行变换和绘制
     *
     * @param image 源图像
     * @param srcX 源区域的 X 坐标
     * @param srcY 源区域的 Y 坐标
     * @param width 源区域的宽度
     * @param height 源区域的高度
     * @param transform 变换操作（如旋转、镜像等）
     * @param dstX 目标绘制 X 坐标
     * @param dstY 目标绘制 Y 坐标
     * @param anchor 锚点参数
     */
    public final void drawRegion(Image2 image, int srcX, int srcY, int width, int height,
                                 int transform, int dstX, int dstY, int anchor) {
        // transform and anchor pass straight through as MIDP Sprite and Graphics constants.
        graphics.drawRegion(image.image, srcX, srcY, width, height, transform, dstX, dstY, anchor);
    }

    /**
     * 设置绘制颜色
     *
     * @param color 0xRRGGBB 格式的颜色值
     */
    public final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * 对绘制坐标进行平移偏移
     * 改变后续绘制的原点位置
     *
     * @param offsetX X 坐标偏移量
     * @param offsetY Y 坐标偏移量
     */
    public final void translate(int offsetX, int offsetY) {
        graphics.translate(offsetX, offsetY);
    }

    /**
     * 设置 RGB 颜色
     *
     * @param r 红色分量
     * @param g 绿色分量
     * @param b 蓝色分量
     */
    public final void setRgbColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    /**
     * 绘制直线
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * 绘制矩形边框
     */
    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * 填充矩形区域
     */
    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * 设置绘制裁剪区域
     * 后续的绘制操作仅在该区域内生效
     */
    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * 绘制文字
     *
     * @param text 要绘制的文本
     * @param x 文字绘制的 X 坐标
     * @param y 文字绘制的 Y 坐标
     * @param anchor 锚点参数，指定 x,y 坐标的对齐方式
     */
    public final void drawText(String text, int x, int y, int anchor) {
        // Platform.font is set on every call, replacing any font chosen earlier on the same
        // Graphics, such as Settings.font.
        graphics.setFont(Platform.font);
        graphics.drawString(text, x, y, anchor);
    }
}
