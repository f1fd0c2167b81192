// Clears what the module kept in this origin's storage; ?stays=1 means the module stays installed.
(function () {
  var stays = new URLSearchParams(location.search).get('stays') === '1';
  localStorage.clear();
  sessionStorage.clear();
  if (window.indexedDB && indexedDB.databases) {
    indexedDB.databases().then(function (dbs) {
      dbs.forEach(function (db) { indexedDB.deleteDatabase(db.name); });
    });
  }
  document.getElementById('module').textContent = stays ? 'Starting afresh…' : 'Module removed.';
})();
