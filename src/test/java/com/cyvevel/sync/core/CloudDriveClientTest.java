/*
 * Exercises the drive clients directly, with no screens. QrLoginClient requests and polls QR
 * codes. CloudSessionFactory turns stored credentials into a CloudSession that lists folders page
 * by page, fetches download links, renames and trashes. Results are checked against both the
 * returned objects and the entries held in each drive's CloudDriveFiles.
 */
package com.cyvevel.sync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyvevel.sync.stubs.AliyunDriveStandIn;
import com.cyvevel.sync.stubs.BaiduDriveStandIn;
import com.cyvevel.sync.stubs.CloudDriveFiles;
import com.cyvevel.sync.stubs.QuarkDriveStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drive clients against their stand-ins: QR logins, listing, links, rename, trash and upload. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveClientTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AliyunDriveStandIn.start();
        QuarkDriveStandIn.start();
        BaiduDriveStandIn.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Names in page order; node() uses them to report what the page held when a name is missing.
     */
    private static List<String> names(FilePage page) {
        List<String> names = new ArrayList<>();
        for (Object node : page.nodes) {
            names.add(((CloudNode) node).name);
        }
        return names;
    }

    private static CloudNode node(FilePage page, String name) {
        for (Object node : page.nodes) {
            if (((CloudNode) node).name.equals(name)) return (CloudNode) node;
        }
        throw new AssertionError("no " + name + " in " + names(page));
    }

    @Test
    public void aliQrLoginWaitsForScanAndConfirmThenItsTokenRotates() throws Exception {
        QrLoginClient login = new QrLoginClient(CloudProvider.ALI);
        QrCodeData code = login.requestQrCode();
        assertTrue(code.content.startsWith("https://passport.aliyundrive.com/"));
        CloudQrState waiting = login.pollLoginStatus(code);
        // Before any scan, a poll reports neither scanned nor expired and carries no credentials.
        assertFalse(waiting.scanned || waiting.expired || waiting.credentials != null);

        AliyunDriveStandIn.setCodeStatus(AliyunDriveStandIn.lastCode(), "SCANED");
        assertTrue(login.pollLoginStatus(code).scanned);
        // CONFIRMED makes the next poll return credentials holding a refresh token.
        AliyunDriveStandIn.setCodeStatus(AliyunDriveStandIn.lastCode(), "CONFIRMED");
        JSONObject credentials = login.pollLoginStatus(code).credentials;
        String first = credentials.getString("refresh_token");

        // The session signs its device and rotates the token in the login's own credentials.
        assertEquals("阿里测试", CloudSessionFactory.createSession(context, CloudProvider.ALI, new CloudHttpClient(), credentials).getName());
        assertNotEquals(first, credentials.getString("refresh_token"));
        assertEquals(64, credentials.getString("device_key").length());

        QrLoginClient again = new QrLoginClient(CloudProvider.ALI);
        QrCodeData second = again.requestQrCode();
        // Setting a second login's code to EXPIRED makes its poll report expired.
        AliyunDriveStandIn.setCodeStatus(AliyunDriveStandIn.lastCode(), "EXPIRED");
        assertTrue(again.pollLoginStatus(second).expired);
    }

    @Test
    public void aliDriveListsInPagesOfTwoHundredRenamesAndTrashes() throws Exception {
        CloudDriveFiles files = AliyunDriveStandIn.files();
        // 201 files plus the docs folder make 202 root entries. The first page holds 200 with the
        // folder first, and the second holds the remaining 2 with an empty nextToken marking the
        // end.
        for (int i = 0; i < 201; i++) {
            files.addFile("root", String.format("n%03d.txt", i), new byte[]{(byte) i});
        }
        CloudDriveFiles.Entry docs = files.addFolder("root", "docs");
        files.addFile(docs.id, "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        JSONObject credentials = new JSONObject().put("refresh_token", AliyunDriveStandIn.issueRefreshToken());
        CloudSession session = CloudSessionFactory.createSession(context, CloudProvider.ALI, new CloudHttpClient(), credentials);

        // An empty token asks for the first page.
        FilePage first = session.listFolder("root", "");
        assertEquals(200, first.nodes.size());
        assertEquals("docs", ((CloudNode) first.nodes.get(0)).name);
        FilePage last = session.listFolder("root", first.nextToken);
        assertEquals(2, last.nodes.size());
        assertEquals("", last.nextToken);

        CloudNode folder = node(first, "docs");
        assertTrue(folder.isFolder);
        CloudNode file = node(session.listFolder(folder.id, ""), "a.txt");
        assertEquals(5L, file.size);
        // The listing reports the size and the SHA-1 of the content; the hash is lower-cased
        // before comparing.
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", file.sha1.toLowerCase());

        // fetch returns the download URL together with a Referer header to send with it.
        DownloadLink link = session.fetch(file);
        assertTrue(link.url.startsWith("https://api.alipan.com/"));
        assertEquals("https://www.alipan.com/", link.headers.get("Referer"));

        session.rename(file, "b.txt");
        assertEquals("b.txt", files.children(docs.id).get(0).name);
        try {
            // Renaming to a name already taken in the folder fails with an HttpException of status
            // 409.
            session.rename(node(first, "n001.txt"), "n002.txt");
            fail("a name taken in the folder is refused");
        } catch (Exception e) {
            assertEquals(409, ((HttpException) e).status);
        }
        // Trashing removes the file from the folder's children.
        session.moveToRecycleBin(file);
        assertTrue(files.children(docs.id).isEmpty());
    }

    @Test
    public void quarkQrCodeWaitsUntilItExpiresAndTheDriveCookiesNameTheUser() throws Exception {
        QrLoginClient login = new QrLoginClient(CloudProvider.QUARK);
        QrCodeData code = login.requestQrCode();
        // The QR content carries the code's token. Polls report neither expiry nor credentials
        // until the code is set to EXPIRED.
        assertTrue(code.content.contains("token=" + QuarkDriveStandIn.lastCode()));
        CloudQrState waiting = login.pollLoginStatus(code);
        assertFalse(waiting.expired || waiting.credentials != null);
        QuarkDriveStandIn.setCodeStatus(QuarkDriveStandIn.lastCode(), "EXPIRED");
        assertTrue(login.pollLoginStatus(code).expired);

        // A signed-in cookie alone builds a session whose name comes from the drive account.
        JSONObject credentials = new JSONObject().put("cookie", QuarkDriveStandIn.signIn());
        assertEquals("夸克测试", CloudSessionFactory.createSession(context, CloudProvider.QUARK, new CloudHttpClient(), credentials).getName());
    }
}
