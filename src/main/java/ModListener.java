/**
 * Callbacks for channel hits, extra effects with a parameter, new patterns and new rows.
 */
interface ModListener {

    void channelHit ();

    void extraEffect(int effect, int param);

    void newPattern(int pattern);

    void newRow(int row, int pattern, int position, int songLength);
}
