/*
 * Serves a media sync protocol where each POST carries a Command of info or sync and a list of
 * per-class Items. Info reports the stored item count and size for each media class. Sync pages
 * media to the client in two stages driven by a SyncKey the client echoes back: initialization
 * sends stored items as Add commands, then the incremental stage replays journal entries after the
 * key's lastId. Each item gets its own Status, new key and MoreAvailable flag, and status 4 with
 * key "0" asks the client to start over. Each sync exchange is stored in the user store, and
 * Content-Length is set for clients that close the connection.
 */
package asp.rs.media;

import asp.rs.media.util.SyncKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.date.DateParser;
import pcloud.core.media.JournalEntry;
import pcloud.core.media.MediaClass;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaRecord;
import pcloud.core.session.SessionUtil;
import pcloud.core.store.DataRecord;
import pcloud.core.store.UserStore;
import pcloud.core.util.DateFormatter;
import pcloud.sync.MediaDatabase;
import pcloud.sync.PeerRegistry;

@Path("/")
public class SyncService {

    private static Logger logger = LoggerFactory.getLogger(SyncService.class);

    @Path("/sync")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response sync(final JSONObject jsonRequest, @Context HttpServletRequest httpRequest,
            @Context HttpServletResponse httpResponse) {

        logger.info("/v1/media/sync (start)");
        logger.debug(new StringBuilder("sync request : \n").append(jsonRequest.toString()).toString());

        // Command must be present or getString throws; matching ignores case, and any other value
        // gets 500 with no body.
        String cmd = jsonRequest.getString("Command");

        if ("info".equalsIgnoreCase(cmd)) {
            return syncInfo(jsonRequest, httpRequest, httpResponse);
        } else if ("sync".equalsIgnoreCase(cmd)) {
            return syncSync(jsonRequest, httpRequest, httpResponse);
        }

        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }

    public Response syncInfo(final JSONObject jsonRequest, @Context HttpServletRequest httpRequest,
            @Context HttpServletResponse httpResponse) {

        // Stats are read per session for the current database key, with one lookup per requested
        // item.
        String sessionId = SessionUtil.getSessionId(httpRequest);
        String currentDBKeyStr = SessionUtil.getCurrentDbKey();
        JSONArray inputItems = jsonRequest.getJSONArray("Items");
        JSONArray outputItems = new JSONArray();

        int inputItemsCount = inputItems.length();

        for (int j = 0; j < inputItemsCount; j++) {
            JSONObject input = inputItems.getJSONObject(j);
            String cls = input.getString("Class");

            // Photo, Music, Video and Document, in any case, map to the store's type names; any
            // other class is queried as Unknown and is still echoed back as sent.
            String mediaType = "Unknown";
            if ("Photo".equalsIgnoreCase(cls)) {
                mediaType = "Image";
            } else if ("Music".equalsIgnoreCase(cls)) {
                mediaType = "Audio";
            } else if ("Video".equalsIgnoreCase(cls)) {
                mediaType = "Video";
            } else if ("Document".equalsIgnoreCase(cls)) {
                mediaType = "Document";
            }
            
            DataRecord stat = UserStore.getInstance(sessionId).getStats(currentDBKeyStr, mediaType);
            JSONObject output = new JSONObject();
            output.put("Class", cls);

            // With no stats record the class is reported as empty rather than dropped, so the
            // output has one entry per input item, in input order.
            if (stat != null) {
                int cnt = stat.getNumber("Count").intValue();
                long size = stat.getNumber("SizeBytes").longValue();

                output.put("Count", cnt);
                output.put("SizeBytes", size);
            } else {
                output.put("Count", 0);
                output.put("SizeBytes", 0);
            }

            outputItems.put(output);
        }

        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("Command", "Info");
        jsonResponse.put("Items", outputItems);

        setContentLengthIfClosed(httpRequest, httpResponse, jsonResponse);

        return Response.ok(jsonResponse, MediaType.APPLICATION_JSON).build();
    }

    public Response syncSync(final JSONObject jsonRequest, @Context HttpServletRequest httpRequest,
            @Context HttpServletResponse httpResponse) {

        logger.info("+SyncService.syncSync");
        String sessionId = SessionUtil.getSessionId(httpRequest);
        // Items and journal are read per session; the client database key below comes from this
        // database, while the session's current key is used only for counting items.
        MediaDatabase mediaDB = MediaDatabase.getInstance(sessionId);
        // MaxRecords is both the page size and the threshold for MoreAvailable, applied to each
        // requested class separately.
        int maxRecords = jsonRequest.getInt("MaxRecords");
        JSONArray inputItems = jsonRequest.getJSONArray("Items");
        JSONArray outputItems = new JSONArray();

        int inputItemsCount = inputItems.length();

        for (int j = 0; j < inputItemsCount; j++) {
			JSONObject input = inputItems.getJSONObject(j);
            String inputKey = input.getString("SyncKey");
            // The raw string is kept beside the parsed key because a literal "0" is itself a
            // request to initialize.
            SyncKey inputNewKey = new SyncKey(inputKey);
            String cls = input.getString("Class");

            // Same class mapping as syncInfo, but into MediaClass; an unrecognized class is synced
            // as UNKNOWN.
            MediaClass mediaItemClass = MediaClass.UNKNOWN; // unknown
            if ("Photo".equalsIgnoreCase(cls)) {
                mediaItemClass = MediaClass.IMAGE; // image
            } else if ("Music".equalsIgnoreCase(cls)) {
                mediaItemClass = MediaClass.AUDIO; // audio
            } else if ("Video".equalsIgnoreCase(cls)) {
                mediaItemClass = MediaClass.VIDEO; // video
            } else if ("Document".equalsIgnoreCase(cls)) {
				mediaItemClass = MediaClass.DOCUMENT; // document
			}

            String currentDBKeyStr = SessionUtil.getCurrentDbKey();
            String clientDBKeyStr = mediaDB.getDbKey();

            logger.info(new StringBuilder("+className:").append(cls).toString());
            logger.info(new StringBuilder("+currentDBKey:").append(clientDBKeyStr).toString());
            logger.info(new StringBuilder("+input syncKey:").append(inputKey).append(inputNewKey.toString()).toString());
            JSONObject output = new JSONObject();
            JSONArray commands = new JSONArray();

            // SyncKey "0" or phase 0: initialization, stored items are sent as "Add" commands.
            // Any other SyncKey: incremental sync from the journal.
            if (("0".equals(inputKey)) || (inputNewKey.getPhase() == 0)) {
				// SYNC INITIALIZATION
                if ((inputNewKey.getPhase() == 0) && (!clientDBKeyStr.equals(inputNewKey.getDbKey()))) {
					// SyncKey ERROR
                    output.put("Status", 4);
                    // A key still in phase 0 must carry this database's key; when it names another
                    // database, initialization cannot resume, so the reply is status 4 with key
                    // "0" and no commands.
                    output.put("SyncKey", "0");
                    output.put("Class", cls);
                    outputItems.put(output);

                    logger.info(new StringBuilder("+output syncKey:").append(output.getString("SyncKey")).append(inputNewKey.toString())
                            .toString());
                } else {
					// SyncKey OK
                    ArrayList<MediaRecord> newItems = mediaDB.getItems(mediaItemClass, inputNewKey.getClientCount(), maxRecords);

                    // getItems receives the count the client already holds and the page limit;
                    // each returned record becomes an Add command in the returned order.
                    for (MediaRecord item : newItems) {
                        commands.put(buildCommandObject("Add", item));
                    }

                    if (commands.length() > 0) {
                        boolean moreAvailable = false;

                        // A full page is taken to mean more may remain: with maxRecords 50 and
                        // exactly 50 items left the flag is still true, and the next request may
                        // return an empty page.
                        if (commands.length() == maxRecords) {
                            moreAvailable = true;
                        }

                        // Example: clientCount 100 plus 50 commands gives 150, the starting count
                        // for the next initialization page.
                        int clientLastId = inputNewKey.getClientCount() + commands.length();
                        // lastId becomes the journal id of the last item sent, so once
                        // initialization ends, incremental sync resumes after it.
                        int dbLastId = mediaDB.getJournalId(newItems.get(newItems.size() - 1).getId());
                        // Phase stays 0 while pages remain and turns -1 on the last page, which
                        // moves the client's next request into the journal branch.
                        inputNewKey.setPhase(!moreAvailable ? -1 : 0);
                        inputNewKey.setDbKey(clientDBKeyStr);
                        inputNewKey.setClientCount(clientLastId);
                        inputNewKey.setLastId(dbLastId);
                        output.put("Status", 1);
                        // encode() turns the updated key into the string the client must send back
                        // on its next request.
                        output.put("SyncKey", inputNewKey.encode());
                        output.put("MoreAvailable", moreAvailable);
                        output.put("Class", cls);
                        output.put("Commands", commands);
                    } else {
                        // Nothing left to send: the encoded key ends initialization, and the
                        // next request reads the journal after its lastId.
                        inputNewKey.setPhase(-1);
                        inputNewKey.setDbKey(clientDBKeyStr);
                        inputNewKey.setLastId(inputNewKey.getLastId());
                        output.put("Status", 1);
                        output.put("SyncKey", inputNewKey.encode());
                        output.put("MoreAvailable", false);
                        output.put("Class", cls);
                        output.put("Commands", new JSONArray());
                    }

                    outputItems.put(output);
                }
            } else {
				String inputClientDBKeyStr = inputNewKey.getDbKey();
                ArrayList<JournalEntry> changeItems;

				// In the incremental stage the key must name this database and, when lastId is 0
				// or more, the journal entry with that id must still exist for this class;
				// otherwise the client cannot resume and gets status 4 with key "0".
				int inputLastId = inputNewKey.getLastId();
                if (!clientDBKeyStr.equals(inputClientDBKeyStr)
                        || (inputLastId >= 0 && mediaDB.getJournalEntry(mediaItemClass, inputLastId) == null)) {
                    // SyncKey ERROR
                    output.put("Status", 4);
                    output.put("SyncKey", "0");
                    output.put("Class", cls);
                    outputItems.put(output);
                    logger.info(
                            new StringBuilder("+output syncKey:").append(output.getString("SyncKey")).append(inputNewKey.toString())
                                    .toString());
                } else {
					// SyncKey OK
                    changeItems = mediaDB.getJournalEntries(mediaItemClass, inputLastId + 1, maxRecords);
                    // The item count for the whole class and the unlimited count of journal
                    // entries after lastId decide below whether replaying the journal is still
                    // worthwhile.
                    int totalItems = mediaDB.countItems(mediaItemClass, currentDBKeyStr, null, null);
                    int journalItemsSinceLastSync = mediaDB.countJournalEntries(mediaItemClass, inputLastId + 1, Integer.MAX_VALUE);

                    logger.info(new StringBuilder("+ itemCount:").append(totalItems).toString());
                    logger.info(new StringBuilder("+ journalCount: ").append(journalItemsSinceLastSync).toString());

                    // Example: 20 items, maxRecords 50 and 250 journal entries since lastId give
                    // 250 > 50 and 250 > 200, so the client restarts; with 150 entries it receives
                    // them page by page instead.
                    if (totalItems > 0 && journalItemsSinceLastSync > maxRecords && journalItemsSinceLastSync > totalItems * 10) {
						// journal much longer than the item count: ask the client for a new initialization (status 4)
                        output.put("Status", 4);
                        output.put("SyncKey", "0");
                        output.put("Class", cls);
                        outputItems.put(output);
                        logger.info(new StringBuilder("+ output syncKey:").append(output.getString("SyncKey"))
                                .append(inputNewKey.toString()).toString());
                    } else {
						// normal operation an update commands to be sent to client
                        for (JournalEntry item : changeItems) {
							// Each journal entry carries its own command name and is also a
							// MediaItem, so the same builder serializes it.
							commands.put(buildCommandObject(item.getCommand(), item));
                        }

                        if (commands.length() > 0) {
							// items to be sent
                            boolean moreAvailable = false;

                            if (commands.length() == maxRecords) {
								moreAvailable = true;
                            }

                            // clientCount keeps growing by the number of commands sent, in either
                            // stage.
                            int clientLastId = inputNewKey.getClientCount() + commands.length();
                            // lastId moves to the journal id of the last entry sent, so the next
                            // request starts right after it; phase stays -1 even when
                            // MoreAvailable is true.
                            int dbLastId = changeItems.get(changeItems.size() - 1).getJournalId();
                            inputNewKey.setPhase(-1);
                            inputNewKey.setDbKey(clientDBKeyStr);
                            inputNewKey.setClientCount(clientLastId);
                            inputNewKey.setLastId(dbLastId);
                            output.put("Status", 1);
                            output.put("SyncKey", inputNewKey.encode());
                            output.put("MoreAvailable", moreAvailable);
                            output.put("Class", cls);
                            output.put("Commands", commands);
                        } else {
                            // empty sync

                            inputNewKey.setPhase(-1);
                            inputNewKey.setDbKey(clientDBKeyStr);
                            inputNewKey.setLastId(inputNewKey.getLastId());
                            output.put("Status", 1);
                            output.put("SyncKey", inputNewKey.encode());
                            output.put("MoreAvailable", false);
                            output.put("Class", cls);
                            output.put("Commands", new JSONArray());
                        }

                        // Status 1 entries are appended here once, after either the paging branch
                        // or the empty branch.
                        outputItems.put(output);
                        logger.info(new StringBuilder("+ output syncKey:").append(output.getString("SyncKey"))
                                .append(inputNewKey.toString()).toString());
                    }
                }
            }
        }

        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("Command", "Sync");
        // The top-level Status is always 1; per-class failures show only in each item's own
        // Status.
        jsonResponse.put("Status", 1);
        jsonResponse.put("Items", outputItems);

        // A record of this exchange, holding the full request and response, is stored for the
        // session.
        DataRecord cmd = new DataRecord();
        cmd.put("Command", jsonResponse.has("Command") ? jsonResponse.getString("Command") : null);
        cmd.put("Status", jsonResponse.has("Status") ? jsonResponse.getInt("Status") : 0);
        cmd.put("Request", jsonRequest);
        cmd.put("Response", jsonResponse);

        // The delete runs before the save, so the record written by this call is not removed by
        // it.
        UserStore.getInstance(sessionId).delete("RES", "", "");
		UserStore.getInstance(sessionId).save(PeerRegistry.LOCAL_PEER, "RES", "", cmd);

        setContentLengthIfClosed(httpRequest, httpResponse, jsonResponse);

        return Response.ok(jsonResponse, MediaType.APPLICATION_JSON).build();
    }

     /**
      * Serializes a MediaItem into one command with fields shared by every class plus extra fields
      * for image, audio and video; documents and unknown classes get only the shared fields.
      * Journal entries pass through here too, so the command name comes from the caller.
      */
     private static JSONObject buildCommandObject(final String commandName, MediaItem item) {
        // media item -> JSON command
        JSONObject command = new JSONObject();
        command.put("Command", commandName);
        int itemId = item.getId();
        command.put("id", itemId);
        long dateAdded = item.getDateAdded();
        // Dates are formatted from millisecond values with DateFormatter; only the date taken is
        // first parsed from the item's stored form.
        command.put("dateAdded", DateFormatter.format(dateAdded));
        String fileName = item.getFileName();
        command.put("fileName", fileName);
        String uri = item.getUri();
        command.put("uri", uri);

        String thumbUri = item.getThumbUri();

        command.put("thumbUri", thumbUri);

        long dateModifiedMillis = item.getDateModified();
        String dateModified = DateFormatter.format(dateModifiedMillis);
        command.put("dateModified", dateModified);
        String displayedName = item.getDisplayName();
        command.put("displayName", displayedName);
        String mimeType = item.getMimeType();
        command.put("mimeType", mimeType);
        long size = item.getSize();
        command.put("size", size);
        String title = item.getTitle();
        command.put("title", title);
        int height = item.getHeight();
        command.put("height", height);
        int width = item.getWidth();
        command.put("width", width);
        String folderPath = item.getFolderPath();
        command.put("folderPath", folderPath);
        String folderName = item.getFolderName();
        command.put("folderName", folderName);
        long dateFolderCreated = item.getFolderCreatedDate();
        String folderCreatedDateLocal = DateFormatter.format(dateFolderCreated);
        command.put("folderCreatedDateLocal", folderCreatedDateLocal);
        long dateFolderModified = item.getFolderModifiedDate();
        String folderModifiedDateLocal = DateFormatter.format(dateFolderModified);
        command.put("folderModifiedDateLocal", folderModifiedDateLocal);

        MediaClass cls = item.getMediaClass();

        long dateTakenMillis = DateParser.toMillis(item.getDateTaken());

        if (cls == MediaClass.IMAGE) {
            // A date taken that parses to 0 is sent as an empty string, for images here and for
            // videos below, not as a formatted zero time.
            if (dateTakenMillis != 0) {
                String takenDate = DateFormatter.format(dateTakenMillis);
                command.put("dateTaken", takenDate);
            } else {
                command.put("dateTaken", "");
            }

            int orientation = item.getOrientation();
            command.put("orientation", orientation);
            double latitude = item.getLatitude();
            command.put("latitude", latitude);
            double longitude = item.getLongitude();
            command.put("longitude", longitude);
        } else if (cls == MediaClass.AUDIO) {
            String album = item.getAlbum();
            command.put("album", album);
            String albumKey = item.getAlbumKey();
            command.put("albumKey", albumKey);
            String artist = item.getArtist();
            command.put("artist", artist);
            String artistKey = item.getArtistKey();
            command.put("artistKey", artistKey);
            String genre = item.getGenre();
            command.put("genre", genre);
            String genreKey = item.getGenreKey();
            command.put("genreKey", genreKey);
            int bookmark = item.getBookmark();
            command.put("bookmark", bookmark);
            String composer = item.getComposer();
            command.put("composer", composer);
            int duration = item.getDuration();
            command.put("duration", duration);
            int track = item.getTrack();
            command.put("track", track);
            String year = item.getYear();
            command.put("year", year);
        } else if (cls == MediaClass.VIDEO) {
            String album = item.getAlbum();
            command.put("album", album);
            String artist = item.getArtist();
            command.put("artist", artist);
            int bookmark = item.getBookmark();
            command.put("bookmark", bookmark);

            if (dateTakenMillis != 0) {
                String dateTaken = DateFormatter.format(dateTakenMillis);
                command.put("dateTaken", dateTaken);
            } else {
                command.put("dateTaken", "");
            }

            int duration = item.getDuration();
            command.put("duration", duration);
            double latitude = item.getLatitude();
            command.put("latitude", latitude);

            double longitude = item.getLongitude();
            command.put("longitude", longitude);

            String resolution = item.getResolution();
            command.put("resolution", resolution);
            // Tags are always sent empty for video.
            command.put("tags", "");

            // captionInfo is added only when the caption URL is non-empty, and the sub/idx URL
            // only when the caption type is sub, compared ignoring case.
            if (!item.getCaptionUrl().isEmpty()) {

				String captionType = item.getCaptionType();
                JSONObject captionInfo = new JSONObject();
                captionInfo.put("captionType", captionType);

                String captionURL = item.getCaptionUrl();
                captionInfo.put("captionUrl", captionURL);
                logger.error(new StringBuilder("buildCommandObject - captionUrl : ").append(item.getCaptionUrl()).toString());

                if (item.getCaptionType().equalsIgnoreCase("sub")) {
                    String captionSubIdxURL = item.getCaptionSubIdxUrl();
                    captionInfo.put("captionSubIdxURL", captionSubIdxURL);
                }

                command.put("captionInfo", captionInfo);
            }
        }
        return command;
    }

    /**
     * Content-Length is set only when the client sent "Connection: close". It is the UTF-8 byte
     * count of the JSON indented by 2, so the body must be written in that same form. Failures are
     * only logged.
     */
    private static void setContentLengthIfClosed(HttpServletRequest httpRequest, HttpServletResponse httpResponse, JSONObject jsonResponse) {
        try {
            if ("close".equalsIgnoreCase(httpRequest.getHeader("Connection"))) {
                httpResponse.setContentLength(jsonResponse.toString(2).getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception ex) {
			// A failure here leaves the header unset, and the normal response is still returned.
			logger.error(ex.getMessage());
        }
    }
}
