import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The burst where two spells clash (listeners of kind 65, GameCanvas.startBattle): bands (a disc with rays) and
// waves (wobbling rings) in a spell's three colours that grow round the clash point and go; the next bet waits
// until every burst is gone. Parts: { waves, delay ms, life ms, radius from, to (1/64 px, times the weight),
// rays or wave points, outer, middle, inner colour }.
public class Hazard extends Actor {
	private int weight;
	private int time;
	private int end;
	private Vector parts = new Vector();

	public Hazard() {
		kind = 65;
	}

	public void init(int x, int y, int weight) {
		tileX = x;
		tileY = y;
		this.weight = weight;
	}

	public void addBand(int delay, int life, int from, int to, int rays, int outer, int middle, int inner) {
		add(0, delay, life, from, to, rays, outer, middle, inner);
	}

	public void addWaves(int delay, int life, int from, int to, int points, int outer, int middle, int inner) {
		add(1, delay, life, from, to, points, outer, middle, inner);
	}

	private void add(int waves, int delay, int life, int from, int to, int n, int c1, int c2, int c3) {
		parts.addElement(new int[] { waves, delay, life, from, to, n, c1, c2, c3 });
		end = Math.max(end, delay + life);
	}

	public void updateState(int delta) {
		if ((time += delta) >= end)
			GameCanvas.removeListener(this, 65);
	}

	public void render() {
		Graphics g = GameCanvas.screenGraphics;
		int x = tileX - GameCanvas.camX;
		int y = tileY - GameCanvas.camY;
		g.setClip(0, 0, 132, 176);
		for (int i = 0; i < parts.size(); i++) {
			int[] p = (int[]) parts.elementAt(i);
			int t = time - p[1];
			if (t < 0 || t >= p[2])
				continue;
			int radius = (p[3] + (p[4] - p[3]) * t / p[2]) * weight >> 6;
			for (int c = 0; c < 3; c++) {
				int r = radius * (3 - c) / 3;
				g.setColor(p[6 + c]);
				if (p[0] == 0)
					g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
				for (int k = 0, lastX = 0, lastY = 0; k < p[5] + p[0] && (p[0] == 1 || c == 0); k++) {
					Point o = GameCanvas.getPositionOffset(k * 360 / p[5] % 360);
					int out = p[0] == 0 ? r + 3 : r + ((k + c + time / 80) % 2 << 2) - 2;
					int endX = x + o.x * out / 20;
					int endY = y + o.y * out / 20;
					if (p[0] == 0)
						g.drawLine(x + o.x * r / 20, y + o.y * r / 20, endX, endY);
					else if (k > 0)
						g.drawLine(lastX, lastY, endX, endY);
					lastX = endX;
					lastY = endY;
				}
			}
		}
	}
}
