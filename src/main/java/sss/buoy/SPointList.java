/*
 * Keeps points as two parallel integer lists, x and y, which add() extends together so that one
 * index names one point. size() reads the x list. toString() prints the pairs, for example "[ 1,
 * 2; 3, 4 ]".
 */
package sss.buoy;

import java.util.ArrayList;
import java.util.List;

class SPointList {

    List<Integer> xList;
    List<Integer> yList;

    SPointList() {

        xList = new ArrayList<>();
        yList = new ArrayList<>();

    }
    /**
     * Stores the given lists themselves. toString() loops over the x list's size and reads the y
     * list at each index, so a shorter y list makes it throw.
     */
    SPointList(List<Integer> x_list, List<Integer> y_list) {
        this.xList = x_list;
        this.yList = y_list;
    }

    void add(int x, int y) {
        this.xList.add(x);
        this.yList.add(y);
    }

    /**
     * An index out of range throws from List.get.
     */
    int getX(int index) {

        return this.xList.get(index);
    }

    int getY(int index) {

        return this.yList.get(index);
    }

    List<Integer> getxList() {
        return xList;
    }

    void setxList(List<Integer> xList) {
        this.xList = xList;
    }

    List<Integer> getyList() {
        return yList;
    }

    void setyList(List<Integer> yList) {
        this.yList = yList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (int i = 0; i < this.size(); i++) {
            sb.append(i > 0 ? "; " : "").append(xList.get(i)).append(", ").append(yList.get(i));
        }
        sb.append(" ]");
        return sb.toString();

    }

    int size() {
        return this.xList.size();
    }


}
