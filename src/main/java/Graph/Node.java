package Graph;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * 节点接口
 */
public interface Node extends Serializable, Cloneable {
    /**
     * 绘制当前节点
     *
     * @param g2
     */
    public void draw(Graphics2D g2);

    /**
     * 移动节点
     *
     * @param dx the amount to translate along the <i>x</i> axis
     * @param dy the amount to translate along the <i>y</i> axis
     */
    public void translate(double dx, double dy);

    /**
     * 判断点是否在节点上
     *
     * @param point
     */
    public boolean contains(Point2D point);

    /**
     * 获取连接点(此点一般为在节点边界上,从中心点向目标点连线产生的点)
     *
     * @param nextpoint
     */
    public Point2D getConnectionPoint(Point2D nextpoint);

    /**
     * 获取中心点
     */
    public Point2D getCenter();

    /**
     * 获取边界
     */
    public Rectangle2D getBounds();

    /**
     * 克隆方法
     */
    public Object clone();
}
