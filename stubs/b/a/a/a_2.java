// Stand-in for the percent smooth handler library's ISmoothTarget (obfuscated as b.a.a.a_2):
// a view whose progress is a percent that the smooth handler (b_2) can read and set.
package b.a.a;

public interface a_2 {

    float getPercent();

    void setPercent(float percent);
}
