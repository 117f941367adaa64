/*
 * Robolectric tests of the DalveVio mission SDK, run against a local MissionServer: each test
 * resets DalveVio's static fields, starts a server that knows one mission and its security key,
 * and publishes the server's address in the dalvevio.testserver system property. A submission
 * needs Initialize to have run and a verify file on external storage, written here in the
 * companion app's place; its outcome comes back through the notifier, which appends to results.
 * The tests cover success, a repeated submission, a wrong key, an unreachable server, a missing
 * device id, and refusals that give no callback.
 */
package com.dalvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mission.MissionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DalveVioTest
{
	/**
	 * The one mission and security key the local server is started with.
	 */
	private static final String MISSION = "mission-42";
	private static final String SECURITY = "s3cret";
	
	private Application app;
	private HttpServer server;
	/**
	 * Filled by the notifier in callback order, one entry per delivered outcome.
	 */
	private final List<String> results = new ArrayList<String>();
	private final DalveVioNotifier notifier = new DalveVioNotifier()
	{
		@Override
		public void connectSuccess()
		{
			results.add("success");
		}
		
		@Override
		public void connectFailure()
		{
			results.add("failure");
		}
	};
	
	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// a new app process: DalveVio not yet initialized
		DalveVio.freemycardinstance = null;
		// Both statics are cleared because tests share one process, where they would otherwise
		// keep values set by an earlier test.
		DalveVio.preferences = null;
		// Port 0 lets the system pick a free port; the real port is read back from the server's
		// address for the property.
		server = MissionServer.start(0, Collections.singletonMap(MISSION, SECURITY));
		System.setProperty("dalvevio.testserver",
				"http://127.0.0.1:" + server.getAddress().getPort());
	}
	
	@After
	public void tearDown()
	{
		// stop(0) closes the server without waiting for open exchanges; clearing the property
		// keeps this address out of later tests.
		server.stop(0);
		System.clearProperty("dalvevio.testserver");
	}
	
	// the companion app's part: the verify file holding the member id
	private static void writeVerifyFile(String missionKey) throws Exception
	{
		// %040x on a positive BigInteger writes the 20-byte digest as 40 lowercase hex digits,
		// padded with leading zeros, so a digest whose first byte is 0x0a starts with "0a" rather
		// than "a".
		final String hash = String.format("%040x", new BigInteger(1,
				MessageDigest.getInstance("SHA-1").digest(missionKey.getBytes("UTF-8"))));
		final File folder = new File(Environment.getExternalStorageDirectory(), "DalveVio/data");
		
		folder.mkdirs();
		
		// The file is named mission, then the hash, then .dat; its content is the member id with
		// no trailing newline.
		final FileWriter writer = new FileWriter(new File(folder, "mission" + hash + ".dat"));
		
		writer.write("member-7");
		writer.close();
	}
	
	// lets the submission's AsyncTask run on its background thread, then delivers its result
	private static void finishTasks() throws Exception
	{
		final FutureTask<Void> marker = new FutureTask<Void>(new Runnable()
		{
			@Override
			public void run()
			{
			}
		}, null);
		
		// SERIAL_EXECUTOR runs one task at a time in the order they were queued, so this empty
		// marker finishes only after any task queued before it, such as the submission's
		// background work.
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// Waits at most 30 seconds, so a hung submission fails the test with a TimeoutException
		// instead of blocking forever.
		marker.get(30, TimeUnit.SECONDS);
		// Under Robolectric, work posted back to the main thread, such as the notifier call, runs
		// only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// submits as the app does and lets the submission finish
	private boolean submit(String missionKey, String securityKey) throws Exception
	{
		// The return value only says whether a submission was started; the outcome arrives later
		// through the notifier.
		final boolean started = DalveVio.Connect.SubmitMissionComplete(app, missionKey,
				securityKey, notifier);
		
		finishTasks();
		return started;
	}
	
	@Test
	public void initializeMakesInstance()
	{
		assertNull(DalveVio.getDalveVioInstance());
		// Initialize returns true and creates the instance that the getter then exposes.
		assertTrue(DalveVio.Initialize(app, true, true));
		assertNotNull(DalveVio.getDalveVioInstance());
	}
	
	@Test
	public void submitsCompletedMissionOnce() throws Exception
	{
		writeVerifyFile(MISSION);
		DalveVio.Initialize(app, true, true);
		
		assertTrue(submit(MISSION, SECURITY));
		assertEquals(Collections.singletonList("success"), results);
		
		// A second submission of a mission that already succeeded returns false and makes no
		// callback.
		assertFalse(submit(MISSION, SECURITY));
		assertEquals(Collections.singletonList("success"), results);
	}
	
	@Test
	public void wrongSecurityKeyFails() throws Exception
	{
		writeVerifyFile(MISSION);
		DalveVio.Initialize(app, true, true);
		
		// The submission still starts; the server's refusal arrives as a failure.
		assertTrue(submit(MISSION, "wrong"));
		assertEquals(Collections.singletonList("failure"), results);
		
		// a failure is not remembered: the right key still connects
		assertTrue(submit(MISSION, SECURITY));
		assertEquals("success", results.get(1));
	}
	
	@Test
	public void noServerFails() throws Exception
	{
		writeVerifyFile(MISSION);
		DalveVio.Initialize(app, true, true);
		// Stopped after Initialize, so only the network call fails: the submission still starts
		// and reports failure.
		server.stop(0);
		
		assertTrue(submit(MISSION, SECURITY));
		assertEquals(Collections.singletonList("failure"), results);
	}
	
	@Test
	public void noDeviceIdFails() throws Exception
	{
		// no IMEI, and Wi-Fi (switched off) gives no MAC address
		final WifiInfo info = ShadowWifiInfo.newInstance();
		
		shadowOf(info).setMacAddress(null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		writeVerifyFile(MISSION);
		DalveVio.Initialize(app, true, true);
		
		// Without any device id the submission still starts, but it ends in failure.
		assertTrue(submit(MISSION, SECURITY));
		assertEquals(Collections.singletonList("failure"), results);
	}
	
	@Test
	public void refusesBeforeInitializeAndWithoutVerifyFile() throws Exception
	{
		writeVerifyFile(MISSION);
		// Before Initialize the verify file alone is not enough, and submit returns false.
		assertFalse(submit(MISSION, SECURITY));
		
		DalveVio.Initialize(app, true, true);
		// A mission without a verify file is refused at once as well; neither refusal calls the
		// notifier.
		assertFalse(submit("no-file", SECURITY));
		assertTrue(results.isEmpty());
	}
	
	@Test
	public void packageExistsOnlyWhenInstalled()
	{
		// The test application's own package is installed under Robolectric, while a made-up name
		// is not.
		assertTrue(Utils.doesPackageExist(app.getPackageName(), app));
		assertFalse(Utils.doesPackageExist("com.example.not.installed", app));
	}
}
