#!/bin/sh
# Run once (Debian ffmpeg 5.1): tiny HLS renditions for the stand-in backend; the server writes the playlists
# it serves from these index.m3u8 segment lists (adding ?t=TOKEN). After gen-hls.sh of hls-under-robolectric.
set -e
cd "$(dirname "$0")"
mkdir -p video audio_orig audio_dub subs
f="-hide_banner -loglevel error"; h="-f hls -hls_time 2 -hls_playlist_type vod"
ffmpeg $f -f lavfi -i color=c=blue:s=160x90:r=25:d=6 -c:v libx264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -g 50 -keyint_min 50 -sc_threshold 0 -an $h -hls_segment_filename 'video/seg%d.ts' video/index.m3u8
ffmpeg $f -f lavfi -i anullsrc=r=44100:cl=stereo -t 6 -c:a aac -b:a 64k -vn $h -hls_segment_filename 'audio_orig/seg%d.ts' audio_orig/index.m3u8
ffmpeg $f -f lavfi -i sine=frequency=440:sample_rate=44100 -t 6 -ac 2 -c:a aac -b:a 64k -vn $h -hls_segment_filename 'audio_dub/seg%d.ts' audio_dub/index.m3u8
printf '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n' > subs/index.m3u8
for i in 0 1 2; do s=$((i*2))
  printf 'WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:126000,LOCAL:00:00:00.000\n\n00:00:%02d.000 --> 00:00:%02d.900\nLegenda %d\n' $s $((s+1)) $i > subs/seg$i.vtt
  printf '#EXTINF:2.000000,\nseg%d.vtt\n' $i >> subs/index.m3u8
done
echo '#EXT-X-ENDLIST' >> subs/index.m3u8
