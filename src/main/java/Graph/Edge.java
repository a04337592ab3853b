package Graph;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * 边
 */
public interface Edge extends Serializable, Cloneable {
    /**
     * 绘制边
     */
    public void draw(Graphics2D g2);

    /**
     * 判断点是否在边上
     *
     * @param point
     */
    public boolean contains(Point2D point);

    /**
     * 连接两节点
     *
     * @param start 起始节点
     * @param end   终止节点
     */
    public void connect(Node start, Node end);

    /**
     * 获取起始节点
     */
    public Node getStart();

    /**
     * 获取终止节点
     */
    public Node getEnd();

    /**
     * 获取连接点
     */
    public Line2D getConnectionPoints();

    /**
     * 获取边的边界
     * @param g2
     */
    public Rectangle2D getBounds(Graphics2D g2);

    /**
     * 克隆方法
     */
    public Object clone();
}
