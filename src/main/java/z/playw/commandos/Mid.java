package z.playw.commandos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.reader.GameCanvas;

public class Mid extends MIDlet implements Runnable
{
	public Display display;
	public Thread thread;
	public static Mid instance;
	public static String appVersion, gmgUrl, gmgMode, activeUrl;
	public static GameCanvas canvas;
	public static boolean gmgEnabled;

	static
	{
		gmgEnabled = false;
		gmgMode = "";
		gmgUrl = "";
	}

	public void startApp()
	{
		if (instance == null)
		{
			display = Display.getDisplay(this); // Init Display
			
			canvas = new GameCanvas();
			GameCanvas.paused = false;
			display.setCurrent(canvas);
			canvas.repaint();
			canvas = null;

			instance = this;
			display = Display.getDisplay(this);
			thread = new Thread(this);
			thread.start();
		}

		if (canvas != null) // when resumed
			display.setCurrent(canvas);
	}

	public void run()
	{
		loadAppProperties(); // Load App Properties

		if (canvas == null)
		{
			canvas = new GameCanvas();
			display.setCurrent(canvas);
		}

		canvas.gameLoop();

		quit();
	}

	public void pauseApp()
	{

		if (canvas != null)
			canvas.hideNotify();
	}

	public void destroyApp(boolean forced) throws MIDletStateChangeException
	{
	}

	public final void quit()
	{
		try
		{
			destroyApp(true);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void loadAppProperties()
	{
		// App configuration
		appVersion = instance.getAppProperty("MIDlet-Version");
		gmgMode = instance.getAppProperty("GMG-Mode");

		if (gmgMode == null)
			gmgMode = "";

		gmgUrl = instance.getAppProperty("GMG-URL");

		if (gmgUrl == null)
			gmgUrl = "";

		gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON") || gmgMode
				.equals("On"))
				&& !gmgUrl.equals("");
		if (gmgEnabled)
			activeUrl = gmgUrl;

	}

	public static void writeStream(String name, ByteArrayOutputStream out)
	{
		writeRecord(name, out.toByteArray());
		try
		{
			out.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			
		}
	}

	/*
	 * Opens the record store, creating it if needed, and replaces its
	 * contents with a single record holding buf.
	 */
	public static void writeRecord(String szRecord, byte[] buf)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(szRecord, true);
			RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);
			while (rEnum.hasNextElement())
			{
				rs.deleteRecord(rEnum.nextRecordId());
			}
			rs.addRecord(buf, 0, buf.length);

			rs.closeRecordStore();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeStore(rs);
		}
	}

	/* Closes a store left open by a failed read or write. */
	private static void closeStore(RecordStore rs)
	{
		try
		{
			if (rs != null)
				rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static DataInputStream readRecord(String szRecord)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore
					.openRecordStore(szRecord, false);
			RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);

			ByteArrayInputStream bais = new ByteArrayInputStream(rEnum
					.nextRecord());
			DataInputStream dis = new DataInputStream(bais);

			rs.closeRecordStore();

			return dis;
		}
		catch (Exception e)
		{
			closeStore(rs);
			return null;
		}
	}

	public static char mapKeyCode(int keyCode)
	{

		switch (keyCode)
		{
			case -5:
				return '\u0002';

			default:
				return '\b';

			case -7:
				return '\u0001';

			case -6:
				return '\0';

			case -1:
				return '\u0005';

			case -2:
				return '\u0006';

			case -8:
				return '\t';

			case -3:
				return '\u0003';

			case -4:
				return '\u0004';
		}
	}

}
