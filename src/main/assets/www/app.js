'use strict';
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var replies = {}, nextId = 1;
  var account = null, doc = null, revision = 0, photo = '', contactCode = null;
  var MESSAGES = {
    offline: 'Keine Verbindung. Bitte später erneut versuchen.',
    invalid_code: 'Der Code ist falsch oder abgelaufen.',
    invalid_email: 'Bitte eine gültige E-Mail-Adresse eingeben.',
    unauthorized: 'Bitte erneut anmelden.',
    conflict: 'Auf dem Server liegt ein neuerer Stand. Bitte zuerst herunterladen.',
    forbidden: 'Dieser Kontakt hat nichts freigegeben.',
    unknown_code: 'Dieser Code ist unbekannt.',
    no_update: 'Kein Update verfügbar.',
    session_changed: 'Die Anmeldung hat sich geändert. Bitte erneut versuchen.'
  };

  function notice(text) { $('notice').textContent = text; }
  function fail(reply) { notice(MESSAGES[reply.error] || 'Fehler: ' + (reply.error || 'unbekannt')); }
  function parse(text) { try { return JSON.parse(text); } catch (e) { return null; } }
  function on(id, handler) { $(id).addEventListener('click', handler); }

  // Each AndroidAuth.request gets an id; the app answers through srAuthReply with that id.
  function auth(action, body) {
    return new Promise(function (resolve) {
      var id = String(nextId++);
      replies[id] = resolve;
      AndroidAuth.request(id, action, JSON.stringify(body || {}));
    });
  }
  window.srAuthReply = function (id, reply) {
    var resolve = replies[id];
    delete replies[id];
    if (account && !AndroidStore.account()) show(null);
    if (resolve) resolve(reply);
  };
  window.srNotice = notice;
  window.srBack = function () { return false; };
  window.srSetForeground = function (visible) { if (visible && account) auth('auth/session'); };
  window.srProfilePhoto = function (owner, dataUrl) {
    if (owner !== account) return;
    photo = dataUrl;
    showPhoto();
  };
  window.srImportReady = function () {
    var data = parse(AndroidStore.pendingImport(account));
    if (data && data.formatVersion === 1 && Array.isArray(data.games)) {
      if (commit(data)) notice('Sicherung wiederhergestellt.');
    } else {
      notice('Die Datei ist keine gültige Sicherung.');
    }
    AndroidStore.clearImport(account);
  };

  function setTheme(theme) {
    document.documentElement.className = theme === 'dark' ? 'theme-dark' : theme === 'light' ? 'theme-light' : '';
    $('theme').value = theme;
  }

  function show(user) {
    account = user ? AndroidStore.account() : null;
    $('signin').hidden = !!account;
    $('app').hidden = !account;
    if (!account) return;
    $('account').textContent = user.email || '';
    loadDocument();
    var draft = parse(AndroidStore.loadDraft(account));
    $('game-name').value = (draft && draft.name) || '';
    var profile = parse(AndroidStore.loadProfile(account)) || {};
    $('profile-name').value = profile.name || '';
    photo = profile.photo || '';
    showPhoto();
    if ($('community').open) loadContacts();
  }
  function showPhoto() {
    $('photo').hidden = !photo;
    if (photo) $('photo').src = photo;
  }

  function list(element, items, render) {
    element.textContent = '';
    items.forEach(function (item) {
      var li = document.createElement('li');
      render(li, item);
      element.appendChild(li);
    });
  }
  function button(parent, label, handler) {
    var b = document.createElement('button');
    b.textContent = label;
    b.addEventListener('click', handler);
    parent.appendChild(b);
  }
  function showGames(element, games) { list(element, games, function (li, game) { li.textContent = game.name; }); }

  // Games: the document per account, committed with its revision and a fresh change id.
  function loadDocument() {
    var reply = parse(AndroidStore.load(account)) || {};
    if (!reply.ok) return notice('Die Spiele konnten nicht geladen werden.');
    revision = reply.revision;
    doc = reply.data || { formatVersion: 1, games: [] };
    showGames($('games'), doc.games);
  }
  function changeId() { return Date.now().toString(36) + '-' + Math.random().toString(36).slice(2); }
  function commit(next) {
    var reply = parse(AndroidStore.commit(JSON.stringify(next), revision, changeId(), account)) || {};
    if (reply.ok) {
      revision = reply.revision;
      doc = next;
      showGames($('games'), doc.games);
    } else if (reply.error === 'conflict') {
      notice('Die Spiele wurden inzwischen geändert und neu geladen.');
      loadDocument();
    } else {
      notice('Speichern fehlgeschlagen.');
    }
    return !!reply.ok;
  }
  on('add-game', function () {
    var name = $('game-name').value.trim();
    if (!name) return;
    if (commit({ formatVersion: 1, games: doc.games.concat([{ name: name }]) })) {
      $('game-name').value = '';
      AndroidStore.saveDraft(JSON.stringify({ name: '' }), account);
    }
  });
  $('game-name').addEventListener('input', function () {
    AndroidStore.saveDraft(JSON.stringify({ name: $('game-name').value }), account);
  });

  // Sign-in by e-mail code; the tester box uses the testers/ commands.
  function prefix() { return $('tester').checked ? 'testers/' : 'auth/'; }
  on('request-code', function () {
    auth(prefix() + 'request-code', { email: $('email').value.trim() }).then(function (reply) {
      if (reply.ok) notice('Der Code wurde an deine E-Mail-Adresse gesendet.'); else fail(reply);
    });
  });
  on('verify-code', function () {
    auth(prefix() + 'verify-code', { email: $('email').value.trim(), code: $('code').value.trim() }).then(function (reply) {
      if (!reply.ok) return fail(reply);
      $('code').value = '';
      show(reply.account);
      notice('Angemeldet.');
    });
  });
  on('logout', function () {
    auth('auth/logout').then(function (reply) { if (reply.ok) notice('Abgemeldet.'); else fail(reply); });
  });

  $('theme').addEventListener('change', function () {
    var theme = $('theme').value;
    auth('appearance', { theme: theme }).then(function (reply) { if (reply.ok) setTheme(theme); else fail(reply); });
  });

  // Cloud sync: the server revision is kept in the sync index.
  on('push', function () {
    var index = parse(AndroidStore.loadSync(account)) || {};
    auth('sync/push', { revision: index.serverRevision || 0, data: doc }).then(function (reply) {
      if (!reply.ok) return fail(reply);
      AndroidStore.saveSync(JSON.stringify({ serverRevision: reply.revision }), account);
      notice('Hochgeladen.');
    });
  });
  on('pull', function () {
    auth('sync/pull').then(function (reply) {
      if (!reply.ok) return fail(reply);
      if (!reply.data) return notice('Auf dem Server liegen noch keine Spiele.');
      var stored = parse(AndroidStore.commitSync(JSON.stringify(reply.data), revision, changeId(),
        JSON.stringify({ serverRevision: reply.revision }), account)) || {};
      loadDocument();
      notice(stored.ok ? 'Heruntergeladen.' : 'Speichern fehlgeschlagen. Bitte erneut versuchen.');
    });
  });

  on('export', function () { AndroidStore.exportFile(JSON.stringify(doc), account); });
  on('import', function () { AndroidStore.importFile(account); });

  on('pick-photo', function () { AndroidAuth.pickProfilePhoto(); });
  on('save-profile', function () {
    var name = $('profile-name').value.trim();
    AndroidStore.saveProfile(JSON.stringify({ name: name, photo: photo }), account);
    auth('community/profile', { name: name }).then(function (reply) {
      if (reply.ok) notice('Profil gespeichert.'); else fail(reply);
    });
  });

  // Contacts: loaded whenever the section is opened and after each change.
  function loadContacts() {
    auth('community/state').then(function (reply) {
      if (!reply.ok) return fail(reply);
      contactCode = reply.code;
      $('contact-code').textContent = reply.code || '–';
      list($('requests'), reply.requests, function (li, request) {
        li.textContent = (request.name || request.from) + ' ';
        button(li, 'Annehmen', function () { respond(request.id, true); });
        button(li, 'Ablehnen', function () { respond(request.id, false); });
      });
      list($('contacts'), reply.contacts, function (li, contact) {
        li.textContent = (contact.name || contact.id) + ' ';
        button(li, contact.granted ? 'Freigabe beenden' : 'Freigeben', function () {
          auth('community/grant', { contactId: contact.id, granted: !contact.granted }).then(changed);
        });
        if (contact.grantedToMe) button(li, 'Ansehen', function () { viewShared(contact); });
      });
    });
  }
  function changed(reply) { if (reply.ok) loadContacts(); else fail(reply); }
  function respond(requestId, accept) { auth('community/respond', { requestId: requestId, accept: accept }).then(changed); }
  function viewShared(contact) {
    auth('community/shared', { contactId: contact.id }).then(function (reply) {
      if (!reply.ok) return fail(reply);
      $('shared-title').hidden = false;
      $('shared-title').textContent = 'Spiele von ' + (contact.name || contact.id);
      showGames($('shared'), (reply.data && reply.data.games) || []);
    });
  }
  $('community').addEventListener('toggle', function () { if ($('community').open && account) loadContacts(); });
  on('new-code', function () { auth('community/code').then(changed); });
  on('copy-code', function () {
    if (!contactCode) return notice('Bitte zuerst einen Code erzeugen.');
    AndroidAuth.copyContactCode(contactCode);
    notice('Code kopiert.');
  });
  on('send-request', function () {
    auth('community/request', { code: $('contact-request').value.trim().toUpperCase() }).then(function (reply) {
      if (!reply.ok) return fail(reply);
      $('contact-request').value = '';
      notice('Anfrage gesendet.');
    });
  });

  // App update: check, download (verified by the app), install.
  on('check-update', function () {
    auth('update/check').then(function (reply) {
      if (!reply.ok) return fail(reply);
      $('update-info').textContent = reply.available
        ? 'Version ' + reply.versionName + ' verfügbar (' + (reply.bytes / 1048576).toFixed(1) + ' MB).'
        : 'Die App ist aktuell (Version ' + reply.installedVersion + ').';
      $('download-update').hidden = !reply.available;
    });
  });
  on('download-update', function () {
    notice('Update wird heruntergeladen …');
    auth('update/download').then(function (reply) {
      if (!reply.ok) return fail(reply);
      $('install-update').hidden = !reply.ready;
      notice('Version ' + reply.versionName + ' ist bereit zur Installation.');
    });
  });
  on('install-update', function () { AndroidAuth.installUpdate(); });

  Array.prototype.forEach.call(document.querySelectorAll('[data-link]'), function (b) {
    b.addEventListener('click', function () { AndroidAuth.openLink(b.getAttribute('data-link')); });
  });
  on('privacy', function () { AndroidAuth.openPrivacy(); });
  on('close', function () { AndroidStore.background(); });

  auth('local').then(function (reply) {
    setTheme(reply.appearance || 'system');
    if (reply.relogin) notice('Bitte melde dich erneut an.');
    show(reply.authenticated ? reply.account : null);
    if (reply.authenticated) auth('auth/refresh');
  });
})();
