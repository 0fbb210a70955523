/*
 * Starts the three stand-in servers on the ports the app expects: the station-list feed (FeedServer,
 * 80), the remote station (StationServer, control 4525 and audio 4524) and the DX cluster
 * (ClusterServer, 8000), all on the loopback address, until the process is stopped. Data files are
 * read from stubs/ under the working directory (the project root), or from the directory named by
 * the system property standin.dir.
 *
 *   StandIns [feedPort [controlPort [audioPort [clusterPort]]]]
 */
package standin;

public class StandIns {
	public static void main(String[] args) throws Exception {
		int feed = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int control = args.length > 1 ? Integer.parseInt(args[1]) : 4525;
		int audio = args.length > 2 ? Integer.parseInt(args[2]) : 4524;
		int cluster = args.length > 3 ? Integer.parseInt(args[3]) : 8000;
		new FeedServer(feed);
		new StationServer(control, audio);
		new ClusterServer(cluster);
		System.out.println("Stand-ins running on 127.0.0.1: feed " + feed + ", station control " + control + " and audio " + audio
				+ ", DX cluster " + cluster);
		Thread.currentThread().join();
	}
}
