// The media controller that BookPageView injects into each page after the line that sets
// _PUBLUS_READER.externalPlayerMedia (the media kinds that the app's own player plays). Playing such
// media sends "play" (playId, src) to the app instead; media played in the page sends
// "internal-play", so that the app can stop it with pauseInternalMedia().
(function () {
    var reader = _PUBLUS_READER, nextId = 0;
    function send(message) {
        window.postMessage(JSON.stringify(message), '*');
    }
    function isExternal(media) {
        return reader.externalPlayerMedia.indexOf(media.localName) >= 0;
    }
    reader.pauseInternalMedia = function () {
        document.querySelectorAll('audio, video').forEach(function (media) {
            if (!isExternal(media)) media.pause();
        });
    };
    document.addEventListener('play', function (event) {
        var media = event.target;
        if (!isExternal(media)) {
            send({type: 'internal-play'});
            return;
        }
        media.pause();
        media.dataset.playId = media.dataset.playId || String(++nextId);
        send({type: 'play', playId: media.dataset.playId, src: media.currentSrc});
    }, true);
})();
