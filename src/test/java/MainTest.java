/*
 * Exercises Main's static helpers on files and Git repositories made under a temporary folder:
 * parsing a photo-list JSON into Photo objects, moving a cover file into an archive path, the key
 * set of the shipped settings, and pulling from and pushing to a local bare remote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welritec.unspalsh.Photo;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it after, so tests share no files
	 * or repositories.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parsesPhotoList() {
		List<Photo> list = Main.getListFromJson(
				"[{\"id\":\"a\",\"urls\":{\"regular\":\"http://x/a\"}},{\"id\":\"b\",\"urls\":{\"regular\":\"http://x/b\"}}]");
		assertEquals(2, list.size());
		assertEquals("b", list.get(1).id);
		assertEquals("http://x/a", list.get(0).urls.get("regular"));
	}

	@Test
	public void movesCoverIntoArchive() throws Exception {
		File cover = tmp.newFile("cover.jpg");
		Files.write(cover.toPath(), new byte[] {1, 2, 3});
		File archived = new File(tmp.getRoot(), "old.jpg");
		Main.moveFile(cover.getPath(), archived.getPath());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(archived.toPath()));
		assertFalse(cover.exists());

		// The cover is already gone, so moving it again must create nothing at the target.
		File none = new File(tmp.getRoot(), "none.jpg");
		Main.moveFile(cover.getPath(), none.getPath());
		assertFalse(none.exists());

		// The target's folder no-archive does not exist, so the move cannot happen and the source
		// must stay in place.
		File kept = tmp.newFile("kept.jpg");
		Main.moveFile(kept.getPath(), new File(tmp.getRoot(), "no-archive/old.jpg").getPath());
		assertTrue(kept.exists());
	}

	@Test
	public void loadsShippedSettings() {
		assertEquals(Set.of("url", "param", "gitRepositoryPath", "sourcePath", "destPathPrefix", "photoQuality"),
				Main.loadConfig().keySet());
	}

	@Test
	public void pullsThenDownloadsAndPushesCover() throws Exception {
		File bare = tmp.newFolder("site.git");
		Git.init().setBare(true).setDirectory(bare).call().close();
		File site = tmp.newFolder("site");
		Git clone = Git.cloneRepository().setURI(bare.getPath()).setDirectory(site).call();
		commitAndPush(clone, "index.html");
		// A second clone pushes page.html, leaving site one commit behind so the pull below has
		// something to fetch.
		Git other = Git.cloneRepository().setURI(bare.getPath()).setDirectory(tmp.newFolder("other")).call();
		commitAndPush(other, "page.html");

		Main.pullFromGithub(new File(site, ".git").getPath());
		assertTrue(new File(site, "page.html").exists());

		File photo = tmp.newFile("photo.jpg");
		Files.write(photo.toPath(), new byte[] {7, 8, 9});
		File cover = new File(site, "cover.jpg");
		// The photo is fetched from a file: URL, so no network is needed; download must write its
		// bytes to cover and push a commit to the bare remote.
		Main.download(cover.getPath(), photo.toURI().toURL().toString(), new File(site, ".git").getPath());
		assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(cover.toPath()));
		// The log lists newest first: the cover commit sits directly on page.html, so the push
		// kept the pulled history.
		Iterator<RevCommit> log = Git.open(bare).log().call().iterator();
		assertTrue(log.next().getFullMessage().startsWith("commit update background-cover file at:"));
		assertEquals("add page.html", log.next().getFullMessage());
	}

	private static void commitAndPush(Git git, String name) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), name).toPath(), name.getBytes());
		git.add().addFilepattern(name).call();
		git.commit().setMessage("add " + name).call();
		git.push().call();
	}
}
