// Stands in for OkGo's Progress (com.lzy.okgo.model.Progress) as g.h.a.j.d_2: bytes so far and
// the total (-1 when the server sent no length).
package g.h.a.j;

public class d_2 {
    public long currentSize;
    public long totalSize;
}
