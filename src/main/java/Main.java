/*
 * Runs one cover-rotation pass. It reads key/value settings from a properties file, fetches a JSON
 * photo list with them, and parses it into Photo objects. It then pulls the git repository, moves
 * the current cover to a time-stamped path, and downloads a randomly chosen photo into the freed
 * path. A successful download triggers a commit and push. Pull and push share one lazily created
 * Git handle, so the pull must come before the move and the download for the push to build on
 * fresh history.
 */
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welritec.unspalsh.Photo;
import com.welritec.unspalsh.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Repository;

public class Main {
	/**
	 * Created by whichever of pull or push runs first, from that call's path; later calls reuse it
	 * and ignore their own path argument.
	 */
	private static Git git;
	
	public static void main(String[] args) {
		HashMap<String,String> map = loadConfig();
		if (map != null) {
			// A key missing from the config yields null from map.get, and that null is passed on
			// unchanged.
			String json = Request.sendGet(map.get("url"), map.get("param"));
			List<Photo> list = getListFromJson(json);
			Date date = new Date();
			pullFromGithub(map.get("gitRepositoryPath"));
			// Appending the current Date.toString() gives each run's old cover a distinct name
			// under the prefix.
			moveFile(map.get("sourcePath"), map.get("destPathPrefix")+date.toString()+".jpg");
			// Picks an entry at a random index from 0 to 9, then the URL stored under the
			// configured photoQuality key in its urls map.
			download(map.get("sourcePath"), list.get(getIndex()).urls.get(map.get("photoQuality")), map.get("gitRepositoryPath"));
		}
	}

	/**
	 * The result indexes the parsed photo list directly, so that list needs at least ten entries.
	 */
	public static int getIndex() {
		Random r = new Random();
		int index = r.nextInt(10);
		return index;
	}
	
	public static List<Photo> getListFromJson(String jsonString) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds Photo
		// instances rather than plain maps.
		Type type = new TypeToken<List<Photo>>(){}.getType();
		List<Photo> list = gson.fromJson(jsonString, type);
		return list;
	}
	
	public static void download(String filePath, String photoURL, String gitRepoPath) {
		File file = new File(filePath);
		// Reached when the move left the target in place; after the one-second wait the method
		// either gives up or recurses once into the download branch.
		if (file.exists()) {
			// Wait until the old cover has been moved away, then retry; give up if it is still there
			try {
				Thread.sleep(1000);
				System.out.println("正在移动当前封面到指定目录...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (file.exists()) {
				System.out.println("***当前封面未能移走，未下载新封面***");
				return;
			}
			download(filePath, photoURL, gitRepoPath);
		} else {
			System.out.println("正在下载最新的封面到指定目录...");
			try {
				URL url = new URL(photoURL);
				int b = 0;
				// Try-with-resources closes the file before pushToGithub runs, so the commit sees
				// the complete image.
				try (InputStream in = url.openConnection().getInputStream();
						FileOutputStream out = new FileOutputStream(new File(filePath))) {
					while ((b = in.read()) != -1) {
						out.write(b);
					}
				}
				System.out.println("最新的封面已下载到指定目录...");
				pushToGithub(gitRepoPath);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true even when the old file is absent, since nothing is copied and nothing throws;
	 * moveFile then still calls delFile.
	 */
	public static boolean copyFile(String oldPath, String newPath) {
        System.out.println("正在复制当前封面到指定目录...");
		try {
            int byteread = 0; 
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream in = new FileInputStream(oldPath);
                        FileOutputStream out = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    while ( (byteread = in.read(buffer)) != -1) {
                    	out.write(buffer, 0, byteread);
                    }
                }
            }
            System.out.println("当前封面已复制到指定目录...");
            return true;
        }catch (Exception e) {
            System.out.println("***复制单个文件操作出错***");
            e.printStackTrace();
            return false;
        }
	}
	
	public static void delFile(String filePathAndName) {
		System.out.println("正在删除当前封面...");
        try {
            String filePath = filePathAndName;
            File myDelFile = new File(filePath);
            // The boolean from delete is discarded, so the success message prints whether or not
            // the file went away.
            myDelFile.delete();
            System.out.println("已删除当前封面...");
        }catch (Exception e) {
            System.out.println("***删除文件操作出错***");
            e.printStackTrace();
        }
	}
	
	public static void moveFile(String oldPath, String newPath) {
		if (copyFile(oldPath, newPath)) {
			delFile(oldPath);
		}
	}

	public static void pushToGithub(String gitRepoPath) {
		try {
			Date date = new Date();
			File gitDirArgument = new File(gitRepoPath);
			if (git == null) {
				Repository repo = new FileRepository(gitDirArgument);
				git = new Git(repo);
			}
			// The pattern "." stages every change in the working tree, including the new cover.
			git.add().addFilepattern(".").call();
			System.out.println("call 'git add .' command...");
			git.commit().setMessage("commit update background-cover file at:" +date.toString()).call();
			System.out.println("call 'git commit' command...");
			git.push().call();
			System.out.println("call 'git push' command...");
			System.out.println("git push successfull, deploying...");
		} catch (IOException | GitAPIException e) {
			e.printStackTrace();
		}
	}
	
	public static void pullFromGithub(String gitRepoPath) {
		try {
			File gitDirArgument = new File(gitRepoPath);
			if (git == null) {
				Repository repo = new FileRepository(gitDirArgument);
				git = new Git(repo);
			}
			// Rebasing replays any local commits on top of the fetched remote ones, keeping a
			// later push fast-forward.
			git.pull().setRebase(true).call();
			System.out.println("call 'git pull --rebase' command...");
			System.out.println("git pull successfull.");
		} catch (IOException | GitAPIException e) {
			e.printStackTrace();
		}
	}
	
	public static HashMap<String,String> loadConfig(){
		Properties properties = new Properties();
		InputStream input = null;
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String key;
			// The path is relative to the working directory the program is started from.
			input = new FileInputStream("./UnsplashConfig.properties");
			properties.load(input);
			for(Iterator<?> iter = properties.stringPropertyNames().iterator(); iter.hasNext();) {
				key = (String) iter.next();
				map.put(key, properties.getProperty(key));
			}
			return map;
		}catch(IOException e) {
			e.printStackTrace();
			// A null return makes main skip the whole run.
			return null;
		}finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
