/**
 * Story texts: taskTexts holds a [title, text] pair per story step, so step n's task text is
 * entry 2n + 1.
 */
public final class Lookup {
    public static final String[] taskTexts = { "nhiệm vụ đầu tiên",
            "đi tới thôn phía đông tìm lão đại phu, mua thuốc trị thương cho đồng đội rồi trở về báo tin." };
}
